#!/usr/bin/env bash
# Run by Maven at generate-sources, from the project folder. Unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, builds the
# uitext.db asset from SQL text, and lets aapt make R and the resource apk for Robolectric.
set -euo pipefail
target=$PWD/target
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"

sqlite3 "$target/assets/uitext.db" < src/main/db/uitext.sql

res=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.core and the viewmodel ktx keep their hand-kept R in src/main/java.
    case "$package" in
      androidx.core|androidx.lifecycle.viewmodel.ktx) ;;
      *) packages+=("$package") ;;
    esac
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melmetor.ezutility
EOF
