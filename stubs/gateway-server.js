#!/usr/bin/env node
/*
 * A plain stand-in for the ZalriVo server, which commands the phones and cannot be had here. It
 * serves the device API the app speaks (shared/PLAN.md, "The server contract") from state it
 * keeps in memory: the pairing code it prints at start, the tokens it issued, the outgoing queue,
 * acks and delivery reports, received SMS, check-ins, SIM lists, settings, machine and problem
 * reports, notices and their read state, the config, and one send-token account. Admin paths under
 * /stub/ let a person queue SMS, post notices, change the config, expire tokens and read it all.
 * Update files are served over HTTPS on a second port with a certificate made at start (openssl).
 *
 *   node stubs/gateway-server.js --port 8080 [--https-port 8443] [--files DIR]
 *                                [--user email:password:name]
 */
'use strict';

const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const { EventEmitter } = require('events');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const port = Number(args.port || 8080);
const httpsPort = Number(args['https-port'] || port + 1);
const files = path.resolve(args.files || 'target/stub');
const [userEmail, userPassword, userName] = (args.user || 'owner@shop.example:secret:Shop Owner').split(':');

const id = (prefix) => prefix + crypto.randomBytes(6).toString('hex');
const now = () => new Date().toISOString();

const state = {
  pairingCode: crypto.randomBytes(3).toString('hex').toUpperCase(),
  devices: {},          // device id -> {model, app_version, paired_at, linked}
  access: {},           // access token -> device id
  refresh: {},          // refresh token -> device id
  sendTokens: {},       // send token -> {email, expires_at}
  messages: [],         // outgoing: {id, to, body, status, queued_at, ack, reports}
  incoming: {},         // client_msg_id -> received SMS
  checkins: [], sims: null, settings: null, machines: [], problems: [],
  notices: [],
  config: {
    default_sim_slot: 1,
    sms_settings: { share_sims: false, speed: 'safe', daily_limits: {} },
    guides: {}, balance_codes: {}, app_update: null,
  },
  referral: { percent: 20, months: 3, level: 20, referrals: 0, referrals_paid: 0, balance_minor: 0, currency: 'USD' },
};
const queued = new EventEmitter();
queued.setMaxListeners(0);

function send(res, code, body) {
  const text = JSON.stringify(body === undefined ? {} : body);
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}
const fail = (res, code, key, message) => send(res, code, { code: key, message });

function device(req) {
  const auth = req.headers.authorization || '';
  return auth.startsWith('Bearer ') ? state.access[auth.slice(7)] : undefined;
}

function issueTokens(deviceId) {
  const access = id('at_'), refresh = id('rt_');
  state.access[access] = deviceId;
  state.refresh[refresh] = deviceId;
  return { access_token: access, refresh_token: refresh };
}

function revoke(deviceId) {
  for (const map of [state.access, state.refresh]) {
    for (const token of Object.keys(map)) if (map[token] === deviceId) delete map[token];
  }
}

function pending() {
  return state.messages.filter((m) => m.status === 'pending').map(({ id, to, body }) => ({ id, to, body }));
}

function queue(to, body, from) {
  const message = { id: id('msg_'), to, body, from, status: 'pending', queued_at: now(), ack: null, reports: [] };
  state.messages.push(message);
  queued.emit('message');
  return message;
}

function notice(body) {
  const item = {
    id: id('ntc_'), kind: body.kind || 'news', title: body.title || '', text: body.text || '',
    button_text: body.button_text || '', button_link: body.button_link || '', created_at: now(), read_at: null,
  };
  state.notices.unshift(item);
  return item;
}

function sha256(file) {
  return crypto.createHash('sha256').update(fs.readFileSync(file)).digest('hex');
}

/** The device API: every path but /stub/ needs a bearer this server issued, except pairing and refresh. */
function api(req, res, url, body) {
  const route = req.method + ' ' + url.pathname;
  if (route === 'POST /api/v1/device/pair') {
    if (String(body.code || '').trim().toUpperCase() !== state.pairingCode) {
      return fail(res, 422, 'bad_code', 'That pairing code is not right. Check it in ZalriVo and try again.');
    }
    const deviceId = id('dev_');
    state.devices[deviceId] = { model: body.model, app_version: body.app_version, paired_at: now(), linked: true };
    return send(res, 200, { data: issueTokens(deviceId) });
  }
  if (route === 'POST /api/v1/device/token/refresh') {
    const deviceId = state.refresh[body.refresh_token];
    if (!deviceId) return fail(res, 401, 'refresh_invalid', 'Link this phone again.');
    delete state.refresh[body.refresh_token];
    return send(res, 200, { data: issueTokens(deviceId) });
  }
  const deviceId = device(req);
  if (!deviceId) return fail(res, 401, 'unauthorized', 'The access token is not valid.');
  const dev = state.devices[deviceId];
  let m;

  if (route === 'GET /api/v1/device/messages/pending') {
    const wait = Math.min(Number(url.searchParams.get('wait') || 0), 30);
    if (pending().length || wait <= 0) return send(res, 200, { messages: pending() });
    const answer = () => {
      clearTimeout(timer);
      queued.removeListener('message', answer);
      if (!res.writableEnded) send(res, 200, { messages: pending() });
    };
    const timer = setTimeout(answer, wait * 1000);
    queued.on('message', answer);
    req.on('close', () => { clearTimeout(timer); queued.removeListener('message', answer); });
    return;
  }
  if ((m = url.pathname.match(/^\/api\/v1\/device\/messages\/([^/]+)\/ack$/)) && req.method === 'POST') {
    const message = state.messages.find((x) => x.id === decodeURIComponent(m[1]));
    if (!message) return fail(res, 404, 'not_found', 'No such message.');
    message.ack = body;
    if (message.status !== 'delivered') message.status = body.status === 'sent' ? 'sent' : 'failed';
    return send(res, 200, { ok: true });
  }
  if (route === 'POST /api/v1/device/messages/reports') {
    for (const report of body.reports || []) {
      const message = state.messages.find((x) => x.id === report.message_id);
      if (!message) continue;
      message.reports.push(report);
      if (report.status === 'delivered') message.status = 'delivered';
    }
    return send(res, 200, { ok: true });
  }
  if (route === 'POST /api/v1/device/heartbeat') {
    state.checkins.push({ device: deviceId, at: now(), body });
    if (state.checkins.length > 100) state.checkins.shift();
    return send(res, 200, { ok: true });
  }
  if (route === 'PUT /api/v1/device/sims') {
    state.sims = body.sims || [];
    return send(res, 200, { ok: true });
  }
  if (route === 'PUT /api/v1/device/settings') {
    state.settings = body;
    const s = state.config.sms_settings;
    if ('share_sims' in body) s.share_sims = !!body.share_sims;
    if (body.speed) s.speed = body.speed;
    if (body.daily_limits) s.daily_limits = body.daily_limits;
    if (body.default_sim) state.config.default_sim_slot = body.default_sim;
    return send(res, 200, { ok: true });
  }
  if (route === 'POST /api/v1/device/machine') {
    state.machines.push({ device: deviceId, at: now(), body });
    return send(res, 200, { ok: true });
  }
  if (route === 'GET /api/v1/device/config') return send(res, 200, { data: state.config });
  if (route === 'POST /api/v1/device/incoming') {
    const results = (body.messages || []).map((sms) => {
      const key = sms.client_msg_id;
      if (!key || !sms.from || !sms.body) return { client_msg_id: key || '', status: 'invalid' };
      if (state.incoming[key]) return { client_msg_id: key, status: 'duplicate' };
      state.incoming[key] = { ...sms, device: deviceId, stored_at: now() };
      return { client_msg_id: key, status: 'stored' };
    });
    return send(res, 200, { results });
  }
  if (route === 'GET /api/v1/device/notices') {
    const limit = Number(url.searchParams.get('limit') || 50);
    return send(res, 200, { notices: state.notices.slice(0, limit), unread: state.notices.filter((n) => !n.read_at).length });
  }
  if (route === 'POST /api/v1/device/notices/read-all') {
    for (const n of state.notices) n.read_at = n.read_at || now();
    return send(res, 200, { ok: true });
  }
  if ((m = url.pathname.match(/^\/api\/v1\/device\/notices\/([^/]+)\/read$/)) && req.method === 'POST') {
    const n = state.notices.find((x) => x.id === decodeURIComponent(m[1]));
    if (!n) return fail(res, 404, 'not_found', 'No such notice.');
    n.read_at = n.read_at || now();
    return send(res, 200, { ok: true });
  }
  if (route === 'DELETE /api/v1/device') {
    dev.linked = false;
    revoke(deviceId);
    return send(res, 200, { ok: true });
  }
  if (route === 'POST /api/v1/device/problem-reports') {
    state.problems.push({ device: deviceId, at: now(), body });
    return send(res, 200, { ok: true });
  }
  if (route === 'GET /api/v1/device/referral') {
    return send(res, 200, { data: { link: 'http://127.0.0.1:' + port + '/r/' + deviceId, ...state.referral } });
  }
  if (route === 'POST /api/v1/device/send-token') {
    if (body.email !== userEmail || body.password !== userPassword) {
      return fail(res, 401, 'bad_login', 'The email or password is not right.');
    }
    const token = id('st_'), expires = Date.now() + 12 * 3600 * 1000;
    state.sendTokens[token] = { email: userEmail, expires_at: expires };
    return send(res, 200, { data: { send_token: token, expires_at: expires, name: userName, role: 'owner', email: userEmail } });
  }
  if (route === 'POST /api/v1/device/quick-send') {
    const sendToken = state.sendTokens[req.headers['x-send-token'] || ''];
    if (!sendToken || sendToken.expires_at < Date.now()) return fail(res, 401, 'send_token_invalid', 'Your sign-in has ended.');
    if (!body.to || !body.text) return fail(res, 422, 'invalid', 'A number and a text are needed.');
    return send(res, 200, { data: { id: queue(body.to, body.text, sendToken.email).id } });
  }
  return fail(res, 404, 'not_found', 'No such path: ' + route);
}

/** Paths for the person driving the stand-in. */
function admin(req, res, url, body) {
  const route = req.method + ' ' + url.pathname;
  if (route === 'POST /stub/messages') {
    if (!body.to || !body.body) return fail(res, 422, 'invalid', 'to and body are needed.');
    return send(res, 200, queue(body.to, body.body, 'stub'));
  }
  if (route === 'POST /stub/notices') return send(res, 200, notice(body));
  if (route === 'PUT /stub/config') {
    const { app_update: update, referral, ...rest } = body;
    Object.assign(state.config, rest);
    if (referral) Object.assign(state.referral, referral);
    if (update) {
      const file = path.join(files, path.basename(update.file || ''));
      if (!update.file || !fs.existsSync(file)) return fail(res, 422, 'no_file', 'No such file in ' + files);
      state.config.app_update = {
        version_code: update.version_code, version_name: update.version_name,
        url: 'https://127.0.0.1:' + httpsPort + '/files/' + path.basename(file), sha256: sha256(file),
      };
    }
    return send(res, 200, state.config);
  }
  if (route === 'POST /stub/expire') {
    state.access = {};
    return send(res, 200, { ok: true });
  }
  if (route === 'GET /stub/state') return send(res, 200, state);
  return fail(res, 404, 'not_found', 'No such path: ' + route);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://127.0.0.1');
    let body = {};
    try {
      if (chunks.length) body = JSON.parse(Buffer.concat(chunks).toString('utf8'));
    } catch (e) {
      return fail(res, 400, 'bad_json', 'The body is not JSON.');
    }
    console.log(req.method, req.url);
    (url.pathname.startsWith('/stub/') ? admin : api)(req, res, url, body);
  });
});

fs.mkdirSync(files, { recursive: true });
const key = path.join(files, 'key.pem'), cert = path.join(files, 'cert.pem');
execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert,
  '-days', '2', '-subj', '/CN=127.0.0.1', '-addext', 'subjectAltName=IP:127.0.0.1'], { stdio: 'ignore' });
const fileServer = https.createServer({ key: fs.readFileSync(key), cert: fs.readFileSync(cert) }, (req, res) => {
  const name = path.basename(decodeURIComponent(new URL(req.url, 'https://127.0.0.1').pathname));
  const file = path.join(files, name);
  if (!req.url.startsWith('/files/') || !fs.existsSync(file)) return fail(res, 404, 'not_found', 'No such file.');
  const bytes = fs.readFileSync(file);
  res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': bytes.length });
  res.end(bytes);
});

server.listen(port, '127.0.0.1', () => {
  fileServer.listen(httpsPort, '127.0.0.1', () => {
    console.log('ZalriVo stand-in server on http://127.0.0.1:' + port + ', files on https://127.0.0.1:' + httpsPort + '/files/');
    console.log('pairing code: ' + state.pairingCode);
    console.log('certificate: ' + cert);
  });
});
