#!/usr/bin/env bash
# Build step run by Maven (antrun): unpacks the AARs that the dependency plugin copied into
# target/aar, puts their classes on the class paths, and links the app's and the libraries'
# resources with aapt into R (compiled once into target/classes) and target/resources.ap_,
# which Robolectric loads. Argument: the framework-res.apk to link against.
set -euo pipefail
framework=$1
root=$PWD
t=$root/target
res=() packages=()
for aar in "$t"/aar/*/*/*.aar; do
  kind=$(basename "$(dirname "$(dirname "$aar")")")
  dir=$t/aar-x/$kind/$(basename "$aar" .aar)
  out=$t/classes
  [ "$kind" = test ] && out=$t/test-classes
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # aapt v1 reads library resources only after these fixes
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#="@id/#="@+id/#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    fi
  fi
  marker=$out/.unpacked-$(basename "$dir")
  if [ ! -f "$marker" ]; then
    mkdir -p "$out"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
    done
    touch "$marker"
  fi
  if [ "$kind" = main ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
apk=$t/resources.ap_
if [ ! -f "$apk" ] || [ ! -f "$t/classes/sh/ant/dist/R.class" ] \
  || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$apk")" ]; then
  rm -rf "$t/r" && mkdir -p "$t/r" "$t/classes"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -J "$t/r" -F "$apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
  javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
fi
