#!/bin/bash
# Stand-in for the application's update server: builds update.zip (update.properties and one
# library) and serves it with update.xml on localhost.
# Usage: serve.sh [port]   (default 8000); VERSION=, PRODUCT=, YEAR=, ADDITIONAL_FILES=true
# change what update.xml announces, NO_ZIP=1 serves no zip.
set -e
port=${1:-8000}
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
sed -e "s|\"version\">[^<]*|\"version\">${VERSION:-1.1.0}|" \
    -e "s|\"product\">[^<]*|\"product\">${PRODUCT:-Demo}|" \
    -e "s|\"year\">[^<]*|\"year\">${YEAR:-2026}|" \
    -e "s|\"additional.Files\">[^<]*|\"additional.Files\">${ADDITIONAL_FILES:-false}|" \
    "$here/update.xml" > "$dir/update.xml"
if [ -z "${NO_ZIP:-}" ]; then
    mkdir "$dir/zip"
    echo "demo library 1.1" > "$dir/zip/demo-lib-1.1.jar"
    printf 'lib.demo=demo-lib-1.1.jar\nlib.launcher=demo-lib-1.1.jar\n' > "$dir/zip/update.properties"
    (cd "$dir/zip" && python3 -m zipfile -c ../update.zip update.properties demo-lib-1.1.jar)
fi
echo "Serving http://localhost:$port/update.xml"
cd "$dir" && python3 -m http.server "$port" --bind 127.0.0.1
