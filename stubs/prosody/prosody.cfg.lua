-- Stands in for the dispatch centre's XMPP server: Debian's prosody with the project's own
-- config. Plain c2s on 127.0.0.1:5222 without TLS, non-SASL (legacy) login as smack 3.2.1 does it
-- with SASL off, in-band registration open, and its data kept under /tmp/phonetaxi-prosody.
-- Started by stubs/prosody/start.sh.

run_as_root = true
pidfile = "/tmp/phonetaxi-prosody/prosody.pid"
data_path = "/tmp/phonetaxi-prosody/data"
certificates = "/tmp/phonetaxi-prosody/certs"
log = { info = "/tmp/phonetaxi-prosody/prosody.log"; error = "/tmp/phonetaxi-prosody/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "legacyauth"; "register"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s"; "tls"; "offline" } -- no stored messages: a driver gets what is sent while it is online
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"
