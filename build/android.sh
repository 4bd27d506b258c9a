#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the support-library AARs' classes onto the class
# path, makes R with Debian's aapt from src/main/res and the AARs' res, points Robolectric at the
# resource package, and writes the hosts file and key store that point the app's hosts at the
# local stand-in server (stubs/).
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
res_args=(); packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  case "$name" in monitor-*|espresso-*) dest=$T/test-classes ;; esac
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -o -q -p "$aar" classes.jar > $T/aar-res/$name.jar
    unzip -o -q $T/aar-res/$name.jar -d $dest -x 'META-INF/*'
  fi
  case "$name" in
    recyclerview-*|swiperefreshlayout-*|support-compat-*|localbroadcastmanager-*|support-core-*|flexbox-*)
      rm -rf $T/aar-res/$name; mkdir -p $T/aar-res/$name
      unzip -o -q "$aar" 'res/*' AndroidManifest.xml -d $T/aar-res/$name 2>/dev/null || true
      [ -d $T/aar-res/$name/res ] && res_args+=(-S $T/aar-res/$name/res)
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-res/$name/AndroidManifest.xml | head -1)")
      ;;
  esac
done
# androidx.core's classes (which FlexboxLayout uses) read their ids from androidx.core.R: made here
# from the support library's res, which define the same ids.
packages+=(androidx.core)
extra=$(IFS=:; echo "${packages[*]}")
# Assets: src/main/assets and the archives user setup unpacks: the stand-in renderer page
# (stubs/renderer) and the fallback fonts, copies of a font this machine has under the names the
# app asks for (R.array.font_fallback).
rm -rf $T/assets $T/asset-work; mkdir -p $T/assets $T/asset-work/fonts
cp -r src/main/assets/. $T/assets/
tar --format=ustar -C stubs/renderer -cf - . | xz -c > $T/assets/renderer.tar.xz
font=$(ls /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf 2>/dev/null || fc-match -f '%{file}' sans 2>/dev/null)
for name in $(sed -n 's/.*<item>[a-z]*: *\([A-Za-z0-9-]*\.ttf\)<\/item>.*/\1/p' src/main/res/values/arrays.xml | sort -u); do
  cp "$font" $T/asset-work/fonts/$name
done
tar --format=ustar -C $T/asset-work/fonts -cf - . | xz -c > $T/assets/noto_sans_ui_fonts.tar.xz
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -A $T/assets "${res_args[@]}" ${extra:+--extra-packages $extra} \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
top=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$top/$T/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.amazon.klite
P
# The app's hosts, pointed at this machine for the stand-in server (STUB_ADDRESS: another loopback
# address, so that two checkouts can run their servers side by side).
{ grep -rhoE '[a-zA-Z0-9.-]+\.example\b' src/main stubs 2>/dev/null || true; echo m.media-amazon.com; echo device-messaging-na.amazon.com; } \
  | sed 's/^www\.//' | sort -u | sed 's/^\(.*\)$/\1\nwww.\1/' | sed "s/^/${STUB_ADDRESS:-127.0.0.1} /" > $T/hosts.new
if [ ! -f $T/stub-server.jks ] || ! cmp -s $T/hosts.new $T/hosts; then
  mv $T/hosts.new $T/hosts
  rm -f $T/stub-server.jks
  sans=$(sed 's/^[0-9.]* /dns:/' $T/hosts | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
    -ext "san=$sans,ip:127.0.0.1" -keystore $T/stub-server.jks -storepass changeit -keypass changeit >/dev/null
fi
