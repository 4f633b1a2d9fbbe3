import os
import stat

from pyngrok import conf, ngrok

# The port the game's room listens on
GAME_PORT = 7777


def startNgrok():
    return ngrok.connect(GAME_PORT, "tcp").public_url


def config(token):
    ngrok.set_auth_token(token)


def permit():
    path = conf.get_default().ngrok_path
    os.chmod(path, os.stat(path).st_mode | stat.S_IXUSR | stat.S_IXGRP | stat.S_IXOTH)


def closeNgrok():
    ngrok.kill()
