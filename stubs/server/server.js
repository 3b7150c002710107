// Stand-in for the app's backend, which can't be had here: the REST calls and the Socket.IO search
// that the app makes (see API.md), served on 127.0.0.1 from the data in data.json beside this file.
// Start: node server.js [port] (or PORT=...); port 0 takes a free one. It prints "listening on N".
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const querystring = require('querystring');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));

const accounts = [];     // {id, email, password, provider, checks, free, subscribe}
const devices = {};      // device UUID -> account id
const searches = [];     // {id, accountId, phone, is_payed, results}
const orders = {};       // orderId -> true, once credited
const messages = [];     // feedback {uuid, email, message}
let base = '';

function newAccount(fields) {
    const account = Object.assign({id: accounts.length + 1, email: null, password: null, provider: null,
        checks: data.startChecks, free: data.freeSearches, subscribe: null}, fields);
    accounts.push(account);
    return account;
}

function byId(id) {
    return accounts.find(a => a.id === Number(id));
}

// The account a request acts for: the id it names when > 0, else the device's own.
function accountOf(uuid, id) {
    if (Number(id) > 0) {
        return byId(id);
    }
    return devices[uuid] && byId(devices[uuid]);
}

function link(uuid, account) {
    if (uuid) {
        devices[uuid] = account.id;
    }
    return {id: account.id, checks: account.checks};
}

function subscribed(account) {
    return account.subscribe !== null && new Date(account.subscribe) > new Date();
}

function mobile(phone) {
    return data.regions[phone.substring(0, 3)] || data.unknownRegion;
}

// Image paths in the data point at this server.
function withBase(value) {
    return JSON.parse(JSON.stringify(value).split('"/img/').join('"' + base + '/img/'));
}

// One "result" payload per source; a source with nothing found comes with empty arrays.
function resultsFor(phone) {
    const found = data.numbers[phone] || {};
    return data.sources.filter(type => type !== 'vk_2012' || found[type]).map(type => {
        const source = found[type] || {};
        const result = {type: type, index: source.index || 0};
        if (type === 'avinfo') {
            ['avinfo', 'antiparkon', 'gibdd'].forEach(key => result[key] = source[key] || []);
        } else {
            result.elements = source.elements || [];
        }
        return withBase(result);
    });
}

function search(uuid, phone) {
    const account = accountOf(uuid, 0);
    if (!account || !/^[0-9]{10}$/.test(phone)) {
        return {id: 0};
    }
    const info = mobile(phone);
    if (data.hidden.includes(phone)) {
        return {id: -1, is_payed: 0, is_cache: 0, mobile: info};
    }
    let isPayed = 1;
    if (subscribed(account)) {
        // A subscription spends no check.
    } else if (account.checks > 0) {
        account.checks--;
    } else if (account.free > 0) {
        account.free--;
        isPayed = 0;
    } else {
        return {id: 0, is_payed: 0, is_cache: 0, mobile: info};
    }
    const isCache = searches.some(s => s.phone === phone) ? 1 : 0;
    const entry = {id: searches.length + 1, accountId: account.id, phone: phone, is_payed: isPayed,
        results: resultsFor(phone)};
    searches.push(entry);
    return {id: entry.id, is_payed: isPayed, is_cache: isCache, mobile: info};
}

function history(account) {
    return searches.filter(s => account && s.accountId === account.id).reverse().map(s => {
        const info = mobile(s.phone);
        const names = [];
        s.results.forEach(r => (r.elements || []).forEach(e => {
            if (e.name && !names.includes(e.name) && r.type !== 'avito') {
                names.push(e.name);
            }
        }));
        return {id: s.id, is_payed: s.is_payed, phone: '7' + s.phone, index: (data.numbers[s.phone] || {}).index || 0,
            region: info.region, operator: info.operator, names: names};
    });
}

function subs(account, p) {
    const product = data.products[p.productId];
    if (!account || !product || !p.orderId) {
        return {status: 'error'};
    }
    if (orders[p.orderId]) {
        return {status: 'duplicate'};
    }
    orders[p.orderId] = true;
    if (product.checks) {
        account.checks += product.checks;
    } else {
        const from = subscribed(account) ? new Date(account.subscribe) : new Date();
        from.setDate(from.getDate() + product.days);
        account.subscribe = from.toISOString().substring(0, 10);
    }
    return {status: 'ok'};
}

function handle(method, route, p, uuid) {
    if (method === 'POST' && route === '/signup/uuid') {
        return link(uuid, accountOf(uuid, 0) || newAccount({}));
    }
    if (method === 'GET' && route === '/info') {
        const a = accountOf(uuid, p.id);
        return a ? {id: a.id, email: a.email, checks: a.checks, isSubscribe: subscribed(a) ? 1 : 0,
            subscribe: a.subscribe || ''} : {id: 0, email: null, checks: 0, isSubscribe: 0, subscribe: ''};
    }
    if (method === 'POST' && route === '/signup') {
        if (!p.email || !p.password || accounts.some(a => a.email === p.email)) {
            return {id: 0, checks: 0};
        }
        return link(uuid, newAccount({email: p.email, password: p.password}));
    }
    if (method === 'POST' && route === '/signin') {
        const a = accounts.find(x => x.email && x.email === p.email && x.password === p.password);
        return a ? link(uuid, a) : {id: 0, checks: 0};
    }
    const provider = /^\/signin\/(gg|vk|fb)$/.exec(route);
    if (method === 'POST' && provider && p.id) {
        const key = provider[1] + ':' + p.id;
        const a = accounts.find(x => x.provider === key) || newAccount({provider: key, email: p.email || null});
        return link(uuid, a);
    }
    if (method === 'GET' && route === '/search') {
        return search(uuid, p.phone || '');
    }
    if (method === 'GET' && route === '/history') {
        return history(accountOf(uuid, p.id));
    }
    const results = /^\/results\/([0-9]+)$/.exec(route);
    if (method === 'GET' && results) {
        const account = accountOf(uuid, p.user_id);
        const s = searches.find(x => x.id === Number(results[1]));
        return s && account && s.accountId === account.id ? s.results : [];
    }
    if (method === 'POST' && route === '/contact') {
        if (!p.message) {
            return {status: 'error'};
        }
        messages.push({uuid: uuid, email: p.email, message: p.message});
        return {status: 'ok'};
    }
    if (method === 'POST' && route === '/subs') {
        return subs(accountOf(uuid, 0), p);
    }
    if (method === 'GET' && route === '/ads') {
        return {adv: withBase(data.ad)};
    }
    return null;
}

const server = http.createServer((req, res) => {
    const url = new URL(req.url, 'http://localhost');
    if (req.method === 'GET' && /^\/img\/[a-z]+\.png$/.test(url.pathname)) {
        fs.readFile(path.join(__dirname, url.pathname), (err, body) => {
            res.writeHead(err ? 404 : 200, {'Content-Type': 'image/png'});
            res.end(err ? '' : body);
        });
        return;
    }
    let body = '';
    req.on('data', chunk => body += chunk);
    req.on('end', () => {
        const params = Object.assign({}, querystring.parse(url.search.substring(1)), querystring.parse(body));
        const answer = handle(req.method, url.pathname, params, req.headers.uuid);
        res.writeHead(answer ? 200 : 404, {'Content-Type': 'application/json; charset=utf-8'});
        res.end(JSON.stringify(answer || {error: 'not found'}));
    });
});

// Socket.IO "search": a "result" per source of that search, then "complete" with its index.
const io = require('socket.io')(server);
io.on('connection', socket => {
    socket.on('search', request => {
        const s = searches.find(x => x.id === Number(request && request.id));
        const results = s ? s.results : [];
        results.forEach((result, i) => setTimeout(() => socket.emit('result', result), 50 * (i + 1)));
        setTimeout(() => socket.emit('complete', {index: s ? (data.numbers[s.phone] || {}).index || 0 : 0}),
            50 * (results.length + 1));
    });
});

server.listen(Number(process.argv[2] || process.env.PORT || 0), '127.0.0.1', () => {
    base = 'http://127.0.0.1:' + server.address().port;
    console.log('listening on ' + server.address().port);
});
