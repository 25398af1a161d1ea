#!/bin/bash
# Starts Debian's Radicale (CalDAV/CardDAV) on 127.0.0.1:5232 for the DAV sync tests, unless it is
# already running, with user davuser (password davpass) who owns a calendar "calendar" and an
# address book "contacts". Data lives in ${DAV_DIR:-/tmp/groupware-dav}.
set -eu
dir="${DAV_DIR:-/tmp/groupware-dav}"
url="http://127.0.0.1:5232"
mkdir -p "$dir/collections"
printf 'davuser:davpass\n' > "$dir/users"
if ! curl -s -o /dev/null "$url/"; then
  command -v radicale >/dev/null || { echo "radicale is not installed (apt-get install radicale)" >&2; exit 1; }
  nohup radicale --config "" --server-hosts 127.0.0.1:5232 \
    --auth-type htpasswd --auth-htpasswd-filename "$dir/users" --auth-htpasswd-encryption plain \
    --rights-type owner_only --storage-filesystem-folder "$dir/collections" --web-type none \
    --logging-level warning > "$dir/radicale.log" 2>&1 &
  for _ in $(seq 1 50); do curl -s -o /dev/null "$url/" && break; sleep 0.2; done
fi
auth=(-s -o /dev/null -w '%{http_code}' -u davuser:davpass)
curl "${auth[@]}" -X PROPFIND -H 'Depth: 0' "$url/davuser/" >/dev/null
[ "$(curl "${auth[@]}" -X PROPFIND -H 'Depth: 0' "$url/davuser/calendar/")" = 207 ] || curl "${auth[@]}" -X MKCOL "$url/davuser/calendar/" \
  -H 'Content-Type: application/xml' --data '<?xml version="1.0"?><mkcol xmlns="DAV:" xmlns:C="urn:ietf:params:xml:ns:caldav"><set><prop><resourcetype><collection/><C:calendar/></resourcetype><displayname>Calendar</displayname><C:supported-calendar-component-set><C:comp name="VEVENT"/></C:supported-calendar-component-set></prop></set></mkcol>' >/dev/null
[ "$(curl "${auth[@]}" -X PROPFIND -H 'Depth: 0' "$url/davuser/contacts/")" = 207 ] || curl "${auth[@]}" -X MKCOL "$url/davuser/contacts/" \
  -H 'Content-Type: application/xml' --data '<?xml version="1.0"?><mkcol xmlns="DAV:" xmlns:CR="urn:ietf:params:xml:ns:carddav"><set><prop><resourcetype><collection/><CR:addressbook/></resourcetype><displayname>Contacts</displayname></prop></set></mkcol>' >/dev/null
echo "DAV server ready at $url (davuser/davpass)"
