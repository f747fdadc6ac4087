#!/usr/bin/env bash
# Build step for the AARs that Maven fetched into target/aar: their classes go into target/classes
# (test AARs into target/test-classes), and Debian's aapt links the app manifest with every AAR's
# res/ into the library R classes and the resource table that Robolectric reads.
# Usage: bash aar.sh ARCHIVE_ORIGIN (the manifest's archive.origin).
set -euo pipefail
t=target; work=$t/aar/unpacked; gen=$t/aar/gen
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" $t/classes $t/test-classes/com/android/tools
sed "s|\${archive.origin}|$1|" src/main/AndroidManifest.xml > $t/AndroidManifest.xml
res=(); packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    out=$t/classes; [[ $aar == */test/* ]] && out=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $t/classes $(find "$gen" -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$t/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=org.dordano.memory
PROPS
