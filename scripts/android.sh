#!/usr/bin/env bash
# What Android's build does for this library under Maven: unzips the AARs that Maven copied to
# target/aar-deps, puts their classes in target/classes, compiles all resources with aapt into R
# classes and target/resources.ap_ (read by Robolectric), and writes BuildConfig. $1: build type.
set -euo pipefail
t=target
gen=$t/generated-sources/r
rm -rf $t/aar "$gen"
mkdir -p $t/aar $t/classes "$gen/net/lordenix/payments"
res=()
packages=()
for aar in $t/aar-deps/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # The Debian aapt is the old one: rewrite what it can't read.
        rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( */)?>(</id>)?#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
            -e 's#<dimen ([^>]*)>([^<]*%)</dimen>#<item type="dimen" \1>\2</item>#g' {} +
        find "$d/res" -name '*.xml' ! -path '*values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
cat > "$gen/net/lordenix/payments/BuildConfig.java" <<JAVA
package net.lordenix.payments;

public final class BuildConfig {
    public static final String BUILD_TYPE = "$1";
}
JAVA
