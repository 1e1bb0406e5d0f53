#!/usr/bin/env python3
"""Replacement for the app's web service (the ws*.php endpoints), which can't be had here.

Answers GET url + wsNAME.php?... with the JSON that the app reads, and keeps its data in memory
while it runs: users, points, the ad flag, history, rewards and calculations. The apps catalogue
is apps.json beside this file. A user's apps are the idApps that their history names.
GET /iconos/NAME answers the app's own placeholder image NAME from src/main/res/mipmap/.
Usage: python3 stubs/ws/servicio.py [port]   (port 8090 by default, as the app's url says)
"""
import json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

AQUI = os.path.dirname(os.path.abspath(__file__))
CATALOGO = json.load(open(os.path.join(AQUI, "apps.json"), encoding="utf-8"))
ICONOS = os.path.join(AQUI, "..", "..", "src", "main", "res", "mipmap")
FIGURAS = ["divisa", "capital_inicial", "cantidad_aportacion", "periodo_aportacion", "cantidad_duracion",
           "periodo_duracion", "rentabilidad_anual", "periodo_pago_intereses", "capital_final",
           "aportacion_total", "intereses_totales", "tasa_interes_total"]
usuarios, historial, recompensas, calculos = {}, [], [], []
cerrojo = threading.Lock()


def puntos(u):
    return {k: u[k] for k in ("id", "puntos", "puntosTotales", "puntosGastados")}


def guardar_puntos(p):
    u = usuarios.get(p.get("idUser"))
    if u:
        for k in ("puntos", "puntosGastados", "puntosTotales"):
            u[k] = int(p.get(k, u[k]))
    return u


def contar(lista, **campos):
    return sum(all(e.get(k) == v for k, v in campos.items()) for e in lista)


def apps_de(id_user):
    return sorted({h["idApp"] for h in historial if h["id"] == id_user})


def borrar(lista, cond):
    lista[:] = [e for e in lista if not cond(e)]


def atender(ws, p):
    if ws == "wsObtenerId":
        ids = [u["id"] for u in usuarios.values() if p.get("uid") and u["uid"] == p.get("uid")]
        return {"usuarios": [{"id": ids[0] if ids else "0"}]}
    if ws == "wsExisteUsuario":
        u = usuarios.get(p.get("id"))
        if not u:
            return {"usuarios": [{"id": "0"}]}
        return {"usuarios": [dict(puntos(u), publicidadInteresCompuesto=u["publicidad"], uid=u["uid"])]}
    if ws == "wsNuevoUsuario":
        if not p.get("id"):
            return {"usuarios": [{"id": "0"}]}
        u = usuarios.setdefault(p["id"], {"id": p["id"], "alias": p.get("alias", ""), "idioma": p.get("idioma", ""),
                                          "app": p.get("app", ""), "puntos": 0, "puntosTotales": 0,
                                          "puntosGastados": 0, "publicidad": "SI", "uid": ""})
        return {"usuarios": [puntos(u)]}
    if ws == "wsUsuarioOtrasApp":
        otras = [a for a in apps_de(p.get("idUser")) if a != p.get("idApp")]
        return {"usuarios": [{"count(idUser)": str(len(otras))}]}
    if ws == "wsActualizarPuntos":
        guardar_puntos(p)
        return {}
    if ws == "wsControlAnuncios":
        if p.get("idUser") not in usuarios:
            return {"anuncios": [{"idUser": "0", "anunciosVistos": 0}]}
        vistos = contar(historial, id=p["idUser"], idApp=p.get("idApp"), fecha=p.get("fecha"),
                        movimiento="Anuncio de Video visto")
        return {"anuncios": [{"idUser": p["idUser"], "anunciosVistos": vistos}]}
    if ws == "wsConsultarAppsUsuario":
        return {"resumen": [{"idApp": a} for a in apps_de(p.get("idUser"))]}
    if ws == "wsMigrarUsuario":
        if p.get("id") in usuarios:
            usuarios[p["id"]]["uid"] = p.get("uid", "")
        return {}
    if ws == "wsConsultarApps":
        return {"apps": CATALOGO}
    if ws == "wsConsultarRecompensaDiaria":
        n = contar(recompensas, tipo="diaria", idUser=p.get("idUser"), idApp=p.get("idApp"), fecha=p.get("fecha"))
        return {"resultado": [{"count(*)": n}]}
    if ws == "wsConsultarRecompensaBienvenida":
        n = contar(recompensas, tipo="bienvenida", idUser=p.get("idUser"), idApp=p.get("idApp"))
        return {"resultado": [{"count(*)": n}]}
    if ws in ("wsRecibirRecompensaDiaria", "wsRecibirRecompensaBienvenida"):
        tipo = "diaria" if ws.endswith("Diaria") else "bienvenida"
        recompensas.append(dict(tipo=tipo, **{k: p.get(k, "") for k in ("idUser", "idApp", "fecha", "hora", "cantidad")}))
        return {}
    if ws == "wsQuitarPublicidad":
        u = guardar_puntos(p)
        if u:
            u["publicidad"] = "NO"
        return {}
    if ws == "wsHistorial":
        historial.append({k: p.get(k, "") for k in ("id", "idApp", "fecha", "hora", "movimiento", "observaciones", "cantidad")})
        return {}
    if ws == "wsEliminarDatosApp":
        borrar(historial, lambda h: h["id"] == p.get("id") and h["idApp"] == p.get("idApp"))
        borrar(recompensas, lambda r: r["idUser"] == p.get("id") and r["idApp"] == p.get("idApp"))
        borrar(calculos, lambda c: c["idUser"] == p.get("id"))
        return {}
    if ws == "wsEliminarUsuario":
        usuarios.pop(p.get("id"), None)
        borrar(historial, lambda h: h["id"] == p.get("id"))
        borrar(recompensas, lambda r: r["idUser"] == p.get("id"))
        borrar(calculos, lambda c: c["idUser"] == p.get("id"))
        return {}
    if ws == "wsNuevoCalculoInteres":
        if p.get("idUser") not in usuarios or any(f not in p for f in FIGURAS):
            return {"calculo": [{"idUser": "ERROR"}]}
        calculos.append({k: p.get(k, "") for k in ["idUser", "fecha", "hora"] + FIGURAS})
        return {"calculo": [{"idUser": p["idUser"]}]}
    if ws == "wsConsultarCalculos":
        return {"calculos": [c for c in calculos if c["idUser"] == p.get("idUser")]}
    if ws == "wsEliminarCalculo":
        borrar(calculos, lambda c: (c["idUser"], c["fecha"], c["hora"]) == (p.get("idUser"), p.get("fecha"), p.get("hora")))
        return {}
    return None


class Servicio(BaseHTTPRequestHandler):
    def do_GET(self):
        # http.server reads the request line as Latin-1; the app sends its bytes as UTF-8.
        partes = urlsplit(self.path.encode("latin-1").decode("utf-8"))
        ws = partes.path.strip("/").removesuffix(".php")
        icono = ws.removeprefix("iconos/")
        if ws.startswith("iconos/") and icono in os.listdir(ICONOS):
            estado, tipo, cuerpo = 200, "image/png", open(os.path.join(ICONOS, icono), "rb").read()
        else:
            with cerrojo:
                respuesta = atender(ws, dict(parse_qsl(partes.query, keep_blank_values=True)))
            estado = 404 if respuesta is None else 200
            tipo, cuerpo = "application/json; charset=utf-8", json.dumps(respuesta, ensure_ascii=False).encode()
        self.send_response(estado)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def log_message(self, formato, *args):
        sys.stderr.write("servicio: " + formato % args + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8090), Servicio).serve_forever()
