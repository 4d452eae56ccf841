#!/usr/bin/env bash
# Starts Debian's chronyd as the local NTP server on 127.0.0.1:123 (system clock left alone).
set -euo pipefail
cd "$(dirname "$0")"
pid=/tmp/bpcsimulator-chrony/chronyd.pid
if [ -f "$pid" ] && kill -0 "$(cat "$pid")" 2> /dev/null; then exit 0; fi
mkdir -p /tmp/bpcsimulator-chrony
chronyd -x -f "$PWD/chrony.conf"
