#!/usr/bin/env python3
"""A cast control point (the phone's side of a cast), to try the receiver by hand from inside
the app's private network while the start command runs:
  nsenter -t "$(pgrep -nf surefirebooter)" -n python3 stubs/cast-control-point.py play URL
Commands: find | play URL | pause | stop | state"""
import html, re, socket, sys, urllib.error, urllib.parse, urllib.request

AVT = "urn:schemas-upnp-org:service:AVTransport:1"


def find():
    """M-SEARCH for a MediaRenderer; the LOCATION of the first answer."""
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.settimeout(3)
    s.sendto(b'M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: "ssdp:discover"\r\nMX: 1\r\n'
             b'ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n', (sys.argv[-1] if sys.argv[-1].count(".") == 3 else "239.255.255.250", 1900))
    return re.search(r"(?im)^LOCATION:\s*(\S+)", s.recv(2048).decode()).group(1)


def control(action, args=""):
    location = find()
    description = urllib.request.urlopen(location).read().decode()
    print(re.search(r"<friendlyName>(.*?)</friendlyName>", description).group(1), "at", location)
    url = urllib.parse.urljoin(location, re.search(r"<controlURL>(.*?)</controlURL>", description).group(1))
    body = (f'<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>'
            f'<u:{action} xmlns:u="{AVT}"><InstanceID>0</InstanceID>{args}</u:{action}></s:Body></s:Envelope>')
    request = urllib.request.Request(url, body.encode(), {"Content-Type": 'text/xml; charset="utf-8"',
                                                          "SOAPACTION": f'"{AVT}#{action}"'})
    try:
        return urllib.request.urlopen(request).read().decode()
    except urllib.error.HTTPError as e:
        return e.read().decode()


command = sys.argv[1] if len(sys.argv) > 1 else "find"
if command == "find":
    print(find())
elif command == "play":
    print(control("SetAVTransportURI", f"<CurrentURI>{html.escape(sys.argv[2])}</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"))
    print(control("Play", "<Speed>1</Speed>"))
else:
    print(control({"pause": "Pause", "stop": "Stop", "state": "GetTransportInfo"}[command]))
