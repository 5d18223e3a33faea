#!/bin/bash
# Starts the stand-in XMPP server (Debian's prosody with stubs/prosody/prosody.cfg.lua) unless
# something already listens on 127.0.0.1:5222, then waits until the port answers.
# -D daemonizes; data, log and pidfile are under /tmp/phonetaxi-prosody.
set -e
cfg="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if up; then exit 0; fi
mkdir -p /tmp/phonetaxi-prosody/data /tmp/phonetaxi-prosody/certs
prosody --config "$cfg" -D
for i in $(seq 1 100); do
  if up; then exit 0; fi
  sleep 0.1
done
echo "prosody did not answer on 127.0.0.1:5222; see /tmp/phonetaxi-prosody/prosody.err" >&2
exit 1
