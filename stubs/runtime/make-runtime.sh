#!/bin/sh
# Builds the runtime asset stand-in src/main/assets/d2/runtime.txz from the readable folder
# stubs/runtime/rootfs, and d2/runtime-info.txt beside it (package, version, unpacked bytes).
# Run it after changing a file under rootfs: sh stubs/runtime/make-runtime.sh
set -e
here=$(cd "$(dirname "$0")" && pwd)
assets="$here/../../src/main/assets/d2"
version=${1:-standin-1}
mkdir -p "$assets"
chmod 755 "$here/rootfs/usr/local/bin/box64" "$here/rootfs/opt/wine/bin/wine" "$here/rootfs/opt/wine/bin/wineserver"
tar --sort=name --owner=0 --group=0 --numeric-owner --mtime=@0 --exclude=.keep \
    -C "$here/rootfs" -cf - . | xz -c --lzma2=preset=9,dict=256KiB > "$assets/runtime.txz"
bytes=$(find "$here/rootfs" -type f ! -name .keep -exec cat {} + | wc -c)
printf 'package=com.caltania.diablo2\nversion=%s\nbytes=%s\n' "$version" "$bytes" > "$assets/runtime-info.txt"
