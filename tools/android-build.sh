#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml), after maven-dependency-plugin copied the AARs.
# Maven puts no AAR on a class path, so this unpacks each AAR's classes into target/classes
# (test-only AARs into target/test-classes). Then Debian's aapt links src/main/res with the AARs'
# resources against framework-res.apk into target/resources.ap_ and generates the libraries'
# R classes; the committed R.java files stay the ones compiled. Last, it tells Robolectric
# where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/aapt

rm -rf "$t/aar/unpacked" "$gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$gen"

res_args=()
packages=()
unpack() { # $1 AAR, $2 class folder
    local dir="$t/aar/unpacked/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    local package
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.viewpager's R.java is committed and compiled as it is.
    [ "$2" = "$t/classes" ] && [ "$package" != androidx.viewpager ] && packages+=("$package")
    [ -d "$dir/res" ] || return 0
    # aapt v1 refuses API 30+ folders, <id name=…/> and android:lStar (API 31).
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
}
for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/test/*.aar; do unpack "$aar" "$t/test-classes"; done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's R is the committed one.
rm -f "$gen/vn/lanretra/app/R.java"
# With lStar dropped, androidx.core still reads this index when it inflates a colour-state list.
find "$gen" -name R.java -exec sed -i \
    's/^\(\s*\)public static int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar=\2;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$top/$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=vn.lanretra.app
EOF
