#!/usr/bin/env bash
# Unpacks the AARs onto the class path, makes R with aapt and builds the native stand-ins.
# Called by maven-antrun-plugin: prepare-android.sh <target dir> <java.home>
set -euo pipefail
target="$1"; jhome="$2"
classes="$target/classes"; aars="$target/aar"
mkdir -p "$classes" "$target/generated-sources/r" "$target/native"

res_args=(); packages=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/*" -d "$classes" 2>/dev/null || [ $? -le 11 ]; }
  done
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

extra="chat.ccsdk.com.cc:chat.ccsdk.com.chat:com.qrcodeandbarcodescaner"
for p in "${packages[@]}"; do extra="$extra:$p"; done

# assets go into the package, where Robolectric's AssetManager reads them (src/test/assets: test media)
assets=(); for d in src/main/assets src/test/assets; do [ -d "$d" ] && assets+=(-A "$d"); done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O1 -I"$jhome/include" -I"$jhome/include/linux" "$c" -o "$target/native/lib$name.so"
done
