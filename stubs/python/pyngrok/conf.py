# Stand-in for pyngrok's conf: where the ngrok agent lives and the authtoken it uses. Its state
# folder is named by the NGROK_STATE_DIR setting.
import os

STATE_DIR = os.environ.get("NGROK_STATE_DIR", os.path.join(os.path.expanduser("~"), ".ngrok-stand-in"))


class PyngrokConfig:
    def __init__(self):
        self.ngrok_path = os.path.join(STATE_DIR, "ngrok")
        self.auth_token = None


_default = PyngrokConfig()


def get_default():
    return _default
