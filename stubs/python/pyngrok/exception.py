# Stand-in for pyngrok's exceptions: the names StartServer tells apart.


class PyngrokError(Exception):
    pass


class PyngrokNgrokError(PyngrokError):
    pass


class PyngrokNgrokHTTPError(PyngrokNgrokError):
    pass
