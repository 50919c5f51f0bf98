package app.dist

/** The release server that ApiLogin, ReleaseListFetcher and ApkDownloader call. */
object ServerConfig {
    /** Scheme and host, without a trailing slash; the start and the tests point it elsewhere. */
    @JvmField
    var host = "https://downloads.example"
}
