#!/usr/bin/env python3
"""The stand-in update server: serves this folder over HTTPS on 127.0.0.1:28417 (strings.xml), with
the key and certificate that the build makes in target/update-server.p12."""
import functools
import http.server
import os
import ssl
import subprocess

here = os.path.dirname(os.path.abspath(__file__))
keystore = os.path.join(here, '..', '..', 'target', 'update-server.p12')
pem = os.path.splitext(keystore)[0] + '.pem'
subprocess.run(['openssl', 'pkcs12', '-in', keystore, '-passin', 'pass:changeit', '-nodes', '-out', pem], check=True)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(pem)
server = http.server.ThreadingHTTPServer(
    ('127.0.0.1', 28417), functools.partial(http.server.SimpleHTTPRequestHandler, directory=here))
server.socket = tls.wrap_socket(server.socket, server_side=True)
print('Serving HTTPS on 127.0.0.1 port 28417', flush=True)
server.serve_forever()
