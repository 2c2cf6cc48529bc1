#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}, then makes the R classes (the app's
# and every AAR's) and the resource package target/app.ap_ with aapt.
set -eu
aar=target/aar
for kind in main test; do
  for f in "$aar/$kind"/*.aar; do
    [ -e "$f" ] || continue
    mkdir -p "$aar/$kind-x"
    unzip -qo "$f" -d "$aar/$kind-x/$(basename "$f" .aar)"
  done
done
args=() packages=()
for d in "$aar"/main-x/*/; do
  # androidx core 1.0.0's attributes clash with support-compat 28's; its R still gets its names
  if [ -d "$d/res" ] && [ "$(basename "$d")" != androidx.core.core-1.0.0 ]; then args+=(-S "$d/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.ap_
