-- Prosody 0.12 config for the app's XMPP server (a small working stand-in for the app's own
-- server, which is not available). Started by stubs/servers, which sets PROSODY_DATA to the
-- folder that holds the accounts, the log and the pid file. By hand:
--   PROSODY_DATA=$PWD/target/servers/prosody prosodyctl --config stubs/prosody.cfg.lua register alice chat.example secret

local data = assert(ENV_PROSODY_DATA, "PROSODY_DATA is not set")

data_path = data
pidfile = data .. "/prosody.pid"
log = { info = data .. "/prosody.log" }
certificates = data -- none there: TLS is off

-- started by root in a fresh clone (CI); keep the files owned by whoever starts it
run_as_root = true

modules_enabled = {
	"roster"; "saslauth"; "disco"; "blocklist"; "lastactivity";
	"pep"; "vcard"; "ping"; "smacks";
}
-- only local clients: no server-to-server, no TLS
modules_disabled = { "s2s"; "s2s_auth_certs"; "tls" }

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
-- a room made by a plain join (the default rooms in backend/default_rooms.json) is open at once
muc_room_locking = false
