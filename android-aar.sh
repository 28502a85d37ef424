#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied
# to target/aars, puts their classes into target/classes where javac and the tests find them, and
# runs Debian's aapt to make R (the app's and the support libraries') and the resource package
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
for aar in target/aars/*.aar; do
	dir="target/aar/$(basename "$aar" .aar)"
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -qo "$dir/classes.jar" -d target/classes
	fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S src/main/res \
	-S target/aar/com.android.support.appcompat-v7-*/res \
	-S target/aar/com.android.support.support-compat-*/res \
	-S target/aar/com.android.support.coordinatorlayout-*/res \
	--extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
	-A src/main/assets \
	-J target/generated-sources/r \
	-F target/resources.ap_
