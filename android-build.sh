#!/usr/bin/env bash
# unpack: opens each AAR that the pom copied to target/aar into a folder of the same name.
# aapt: builds R (the app's and each library's that has resources) and the resources apk that
# Robolectric loads, from src/main/res, src/main/assets and the unpacked AARs' res/.
set -e
cd "$(dirname "$0")"
if [ "$1" = unpack ]; then
    for f in target/aar/*.aar; do
        d=${f%.aar}
        [ -f "$d/AndroidManifest.xml" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$(basename "$f")")
        [ -f "$d/classes.jar" ] || (cd "$d" && jar cf classes.jar -C . AndroidManifest.xml)
    done
    exit 0
fi
out=target/generated-sources/r
mkdir -p "$out" target/res-apk
args=() pkgs=()
for aar in target/aar/*/; do
    [ -d "$aar/res" ] && args+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
    -S src/main/res "${args[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out" -F target/res-apk/resources.apk
