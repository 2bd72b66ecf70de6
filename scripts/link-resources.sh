#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs (Debian's aapt v1), generates R,
# unpacks the AARs' classes.jar into target/classes, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.welvavex.fsm.fieldmaster
R_PACKAGES=com.welvavex.fsm.android.indus.locus:com.welvavex.templatelibrary:com.welvavex.supervisor.landmarkservice

rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/test-config"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/test-config/com/android/tools"
res_args=() packages=$R_PACKAGES
for file in "$T"/aars/*.aar; do
    name=$(basename "$file" .aar) aar=$T/aars/$(basename "$file" .aar)
    [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "$file")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -d "$aar/res" ] || continue
    cp -r "$aar/res" "$T/aar-res/$name"
    # aapt v1 rewrites: <id name/> items, forward @id references in layouts, android: attrs with a format
    find "$T/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
    find "$T/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$T/aar-res/$name")
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$packages"

# the AARs' classes go where the compiler and the tests find them
if [ ! -f "$T/classes/androidx/appcompat/app/AppCompatActivity.class" ]; then
    mkdir -p "$T/classes"
    for jar in "$T"/aars/*/classes.jar; do (cd "$T/classes" && jar xf "$jar"); done
fi

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
