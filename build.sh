#!/usr/bin/env bash
# One command from a clean checkout: installs the two Debian tools if missing, then builds + runs unit tests.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
exec mvn -B -ntp test "$@"
