#!/bin/sh
# Does what Android's build tools would do for this Maven build: unpacks the AARs onto the class
# path, zips the raw resources kept as folders, makes R with Debian's aapt, writes Robolectric's
# test config and builds the native engine stand-in (stubs/native) for this machine.
# Usage (from the pom, in the project folder): sh build/generate.sh JAVA_HOME
set -e
JH="$1"
TOP=$(pwd)
T="$TOP/target"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/generated-res/raw" "$T/native" \
	"$T/test-classes/com/android/tools"

cd "$T/aar"
RES=""
PKGS=""
for f in *.aar; do
	d=${f%.aar}
	[ -d "$d" ] || unzip -q -o "$f" -d "$d"
	if [ -f "$d/classes.jar" ]; then
		# 11: the jar holds nothing but META-INF
		unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]
	fi
	[ -d "$d/res" ] && RES="$RES -S $T/aar/$d/res"
	if [ -s "$d/R.txt" ]; then
		p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
		PKGS="$PKGS:$p"
	fi
done
cd "$TOP"

# raw resources that are zips of a folder: res/raw/<name>.zip from src/main/zip/<name>/
for d in src/main/zip/*/; do
	n=$(basename "$d")
	rm -f "$T/generated-res/raw/$n.zip"
	"$JH/bin/jar" cfM "$T/generated-res/raw/$n.zip" -C "$d" .
done

ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
	-S src/main/res -S "$T/generated-res" $RES $ASSETS \
	-I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
	--extra-packages "cc.pelvavio.mevideolib$PKGS"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$TOP/src/main/AndroidManifest.xml
android_custom_package=cc.pelvavio.lovemaker
PROPS

if [ -d stubs/native ]; then
	gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libccplus.so" \
		stubs/native/*.c -lpthread
fi
