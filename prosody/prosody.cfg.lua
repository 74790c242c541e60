-- Prosody configuration for EvtaNor's local runs and tests: one host, "localhost",
-- on 127.0.0.1 only, plain connections with PLAIN login, no server-to-server.
-- Start it with: PROSODY_DATA=folder PROSODY_PORT=5222 prosody --config prosody/prosody.cfg.lua
-- Accounts are files: folder/localhost/accounts/<user>.dat holding return { ["password"] = "..."; };

run_as_root = true
data_path = ENV_PROSODY_DATA or "prosody-data"
certificates = data_path
pidfile = (ENV_PROSODY_DATA or "prosody-data") .. "/prosody.pid"
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_PROSODY_PORT) or 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster", "saslauth", "disco", "time", "posix" }
modules_disabled = { "s2s", "offline" }
log = { info = "*console" }

VirtualHost "localhost"
