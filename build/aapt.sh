#!/usr/bin/env bash
# Unpacks the AARs, makes R and the resource table with Debian's aapt, and prepares what the tests'
# JVM settings name: Robolectric's test_config.properties, the hosts file and the stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt $t/stubs

res=() packages=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
  dir=$t/unpacked/$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
  case "$aar" in $t/test-aars/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  [ "$out" = $t/classes ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I $framework -J $t/generated-sources/aapt -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.beldanix.haionvietnam
PROPS

# www.vendor.example is the vendor's web service; here its stand-in listens on this machine.
printf '127.0.0.1 www.vendor.example localhost\n' > $t/stubs/hosts
if [ ! -f $t/stubs/trust.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=www.vendor.example \
    -addext subjectAltName=DNS:www.vendor.example -keyout $t/stubs/vendor.key -out $t/stubs/vendor.crt 2>/dev/null
  keytool -importcert -noprompt -alias vendor -file $t/stubs/vendor.crt \
    -keystore $t/stubs/trust.p12 -storetype PKCS12 -storepass changeit >/dev/null
fi
