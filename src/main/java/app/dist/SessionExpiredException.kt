package app.dist

/** The server refused the saved view password (HTTP 401). */
class SessionExpiredException(message: String) : Exception(message)
