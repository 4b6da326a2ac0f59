#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AARs that maven-dependency-plugin copied to target/aar:
# their classes go to target/classes; their res/ and the app's are linked by aapt into target/app.ap_,
# the resource apk that Robolectric loads; the AARs' own R classes are compiled beside their code.
set -eu
cd "$(dirname "$0")/target"
res=(-S ../src/main/res) pkgs=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -oq "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -oq "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf r && mkdir -p r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J r \
    --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d classes $(find r -name R.java)
