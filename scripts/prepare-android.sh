#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar on the class path and makes R with Debian's aapt.
# Main AARs go to target/classes, test-only ones to target/test-classes (Maven puts no AAR on a class path).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-r"

if [ ! -f "$work/.done" ]; then
  rm -rf "$work"; mkdir -p "$work"
  for aar in "$target"/aar/all/*.aar "$target"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$work/$name" ] && continue
    unzip -q -o "$aar" -d "$work/$name"
    dest=$target/test-classes
    [ -f "$target/aar/main/$name.aar" ] && dest=$target/classes
    for jar in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
    if [ -d "$work/$name/res" ]; then
      find "$work/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
    fi
  done
  touch "$work/.done"
fi

res_args=(); packages=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf "$target/generated-r"; mkdir -p "$target/generated-r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which aapt v1 can't make.
find "$target/generated-r" -name R.java -exec sed -i \
  's#public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n    public static final int ColorStateListItem_android_lStar=\1;#' {} +
javac -nowarn -d "$target/classes" $(find "$target/generated-r" -name R.java)

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
