#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the support library's aars (their classes into
# target/classes), compiles the app's resources with theirs through Debian's aapt into R.java and
# target/resources.ap_, tells Robolectric where those are, and makes the stub server's certificate.
set -euo pipefail
base=$1 storepass=$2 target=$1/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S "$base/src/main/res") packages=()
for aar in "$target"/aars/*.aar; do
	dir=$target/aar/$(basename "$aar" .aar)
	mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
	if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
	if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
	if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.rennovik.android.paygwizard
PROPERTIES
if [ ! -f "$target/stub.p12" ]; then
	keytool -genkeypair -keystore "$target/stub.p12" -storetype PKCS12 -alias stub -dname CN=localhost \
		-ext SAN=dns:localhost,ip:127.0.0.1 -keyalg RSA -keysize 2048 -validity 3650 -storepass "$storepass" -keypass "$storepass"
fi
