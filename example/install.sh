#!/bin/sh
# Lays out an install folder from the build: bash example/install.sh <folder> (after mvn package)
set -e
dest=${1:?usage: install.sh <folder>}
root=$(cd "$(dirname "$0")/.." && pwd)
java=$(readlink -f "$(command -v java)")
mkdir -p "$dest/lib"
cp "$root/target/jfw-update.jar" "$dest/"
cp "$root"/target/lib/*.jar "$dest/lib/"
cp "$root"/example/configuration.properties "$root"/example/demo-app "$root"/example/demo-app.lax \
   "$root"/example/ExampleApp.java "$dest/"
ln -sfn "$(dirname "$(dirname "$java")")" "$dest/jre"
