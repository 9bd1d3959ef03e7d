#!/usr/bin/env python3
"""Stand-in for the app's remote host (not the real service): a small stdlib HTTP server on
localhost:8089 that serves what the app's remote entries point at.

  /feed.xml                 the podcast feed (RSS 2.0, one enclosure per episode)
  /episodes/<name>.wav      an episode, a generated tone
  /audio/remote_tone.wav    the remote file of Audio371916
  /stream                   the live stream, a tone sent until the listener leaves
  /7.html                   the Shoutcast v1 status line, from the stream's live listeners:
                            current,status,peak,max,unique,bitrate,song title

Start it with: python3 stubs/host/server.py [port]
"""
import io
import math
import sys
import threading
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000
MAX_LISTENERS = 32
BITRATE = 64
SONG_TITLE = "Host tone"
EPISODES = {"episode_1": ("Episode 1", "The first episode", 330), "episode_2": ("Episode 2", "The second episode", 392)}

lock = threading.Lock()
listeners = set()
peak = 0
unique = set()


def tone(frequency, seconds):
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * frequency * i / RATE)) for i in range(int(RATE * seconds)))
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(samples)
    return out.getvalue()


def feed(host):
    items = "".join(
        f"<item><title>{title}</title><description>{text}</description>"
        f'<enclosure url="http://{host}/episodes/{name}.wav" type="audio/wav"/></item>'
        for name, (title, text, _) in EPISODES.items())
    return f'<?xml version="1.0"?><rss version="2.0"><channel><title>Podcast</title>{items}</channel></rss>'


class Handler(BaseHTTPRequestHandler):
    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        global peak
        path = self.path.split("?")[0]
        if path == "/feed.xml":
            self.send(feed(self.headers.get("Host", "localhost:8089")).encode(), "application/rss+xml")
        elif path.startswith("/episodes/") and path[len("/episodes/"):-len(".wav")] in EPISODES:
            self.send(tone(EPISODES[path[len("/episodes/"):-len(".wav")]][2], 2), "audio/wav")
        elif path == "/audio/remote_tone.wav":
            self.send(tone(523, 2), "audio/wav")
        elif path == "/7.html":
            with lock:
                line = f"{len(listeners)},1,{peak},{MAX_LISTENERS},{len(unique)},{BITRATE},{SONG_TITLE}"
            self.send(f"<html><body>{line}</body></html>".encode(), "text/html")
        elif path == "/stream":
            me = object()
            with lock:
                listeners.add(me)
                unique.add(self.client_address[0])
                peak = max(peak, len(listeners))
            try:
                self.send_response(200)
                self.send_header("Content-Type", "audio/wav")
                self.end_headers()
                chunk = tone(440, 1)
                while True:
                    self.wfile.write(chunk)
            except (BrokenPipeError, ConnectionResetError):
                pass
            finally:
                with lock:
                    listeners.discard(me)
        else:
            self.send_error(404)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
