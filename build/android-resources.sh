#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied,
# puts their classes into target/classes, and runs Debian's aapt over the app's res/ and theirs,
# which makes R (for the app and each library package) and target/resources.ap_ for Robolectric.
# Usage: android-resources.sh <aar dir> <generated sources dir>   (run from the project root)
set -euo pipefail
aar_dir=$1
gen_dir=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes "$gen_dir" "$aar_dir/x"

res_args=()
packages=()
for aar in "$aar_dir"/files/*.aar; do
    name=$(basename "$aar" .aar)
    out="$aar_dir/x/$name"
    if [ ! -f "$out/.done" ]; then
        rm -rf "$out"
        mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        if [ -d "$out/res" ]; then
            # aapt v1 rejects a few things that the newer AAPT2 accepts.
            find "$out/res" -path '*values*' -name '*.xml' -exec sed -i -E \
                -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
                -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
            find "$out/res" -path '*layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        fi
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
        done
        touch "$out/.done"
    fi
    [ -d "$out/res" ] && res_args+=(-S "$out/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen_dir" -F target/resources.ap_ \
    --extra-packages "$extra"
