# Stand-in for pyngrok's ngrok module and the ngrok service behind it. It keeps ngrok's rules: the
# agent file must be executable, TCP tunnels need an authtoken, and one token serves one live agent
# at a time (a session file per token in the state folder, holding the agent's pid). A tunnel is a
# listener on a free loopback port that relays each connection to the local port, both ways.
import os
import socket
import socketserver
import threading

from pyngrok import conf
from pyngrok.exception import PyngrokNgrokError, PyngrokNgrokHTTPError

_servers = []


class NgrokTunnel:
    def __init__(self, public_url):
        self.public_url = public_url


def _pump(source, target):
    try:
        while True:
            data = source.recv(65536)
            if not data:
                break
            target.sendall(data)
        target.shutdown(socket.SHUT_WR)
    except OSError:
        pass


class _Relay(socketserver.BaseRequestHandler):
    def handle(self):
        try:
            local = socket.create_connection(("localhost", self.server.local_port))
        except OSError:
            return  # nothing listens on the local port: the connection just closes
        with local:
            back = threading.Thread(target=_pump, args=(local, self.request), daemon=True)
            back.start()
            _pump(self.request, local)
            back.join()


class _Server(socketserver.ThreadingTCPServer):
    daemon_threads = True


def _install(path):
    if not os.path.exists(path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as agent:
            agent.write("#!/bin/sh\n# stand-in ngrok agent\n")
        os.chmod(path, 0o755)


def _session(token):
    return os.path.join(conf.STATE_DIR, token + ".session")


def _held_by_other(token):
    try:
        with open(_session(token)) as session:
            pid = int(session.read())
        if pid == os.getpid():
            return False
        os.kill(pid, 0)
        return True
    except (OSError, ValueError):
        return False


def set_auth_token(token):
    conf.get_default().auth_token = token


def connect(addr, proto):
    config = conf.get_default()
    _install(config.ngrok_path)
    if not os.access(config.ngrok_path, os.X_OK):
        raise PermissionError(13, "Permission denied", config.ngrok_path)
    token = config.auth_token
    if not token:
        raise PyngrokNgrokHTTPError("ngrok client exception, API returned 400: "
                                    "TCP tunnels are only available after you sign up and add your authtoken")
    if _held_by_other(token):
        raise PyngrokNgrokError("The ngrok process errored on start: "
                                "Your account is limited to 1 simultaneous ngrok agent session.")
    with open(_session(token), "w") as session:
        session.write(str(os.getpid()))
    server = _Server(("127.0.0.1", 0), _Relay)
    server.local_port = int(addr)
    server.token = token
    threading.Thread(target=server.serve_forever, daemon=True).start()
    _servers.append(server)
    return NgrokTunnel("{}://localhost:{}".format(proto, server.server_address[1]))


def kill():
    while _servers:
        server = _servers.pop()
        server.shutdown()
        server.server_close()
        if not _held_by_other(server.token) and os.path.exists(_session(server.token)):
            os.remove(_session(server.token))
