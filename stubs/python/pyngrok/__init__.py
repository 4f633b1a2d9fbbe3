# Stand-in for pyngrok and ngrok's service, which can't be reached here: only what NgrokService calls.
