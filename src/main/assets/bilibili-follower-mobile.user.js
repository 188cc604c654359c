// ==UserScript==
// @name         B站粉丝快照（移动版）
// @namespace    io.github.elledex.bilibilifollowersnapshot
// @version      0.1.7
// @description  为已登录账号的粉丝拍摄快照，记录新增与减少的粉丝，并保存为 JSON 或 CSV。
// @match        https://space.bilibili.com/h5/follow*
// @match        https://www.bilibili.com/h5/follow/newFans*
// @grant        none
// ==/UserScript==

(function () {
    'use strict';
    const PANEL_ID = '__bili_mobile_follower_test__';
    const STORAGE_PREFIX = 'bili_follower_snapshot_v1:';
    const TOOL = 'bili-follower-snapshot';
    const PAGE_SIZE = 50;
    const LIST_LIMIT = 20;
    if (document.getElementById(PANEL_ID)) {
        return;
    }

    function accountId() {
        const match = document.cookie.match(/(?:^|;\s*)DedeUserID=([^;]+)/);
        return match ? decodeURIComponent(match[1]) : '';
    }

    // The ledger, the baseline snapshot and the pending changes of one account.
    function load(mid) {
        try {
            const stored = JSON.parse(localStorage.getItem(STORAGE_PREFIX + mid) || 'null');
            if (stored && typeof stored === 'object') {
                return {ledger: stored.ledger || {}, snapshot: stored.snapshot || null, pending: stored.pending || null};
            }
        } catch (ignored) {
            // A damaged record starts over.
        }
        return {ledger: {}, snapshot: null, pending: null};
    }

    function store(mid, state) {
        localStorage.setItem(STORAGE_PREFIX + mid, JSON.stringify(state));
    }

    function follower(entry) {
        return {mid: String(entry.mid), uname: String(entry.uname || ''), mtime: entry.mtime || 0};
    }

    async function fetchFollowers(mid) {
        const followers = new Map();
        let total = Infinity;
        for (let pn = 1; followers.size < total; pn++) {
            const url = 'https://api.bilibili.com/x/relation/followers?vmid=' + encodeURIComponent(mid)
                + '&pn=' + pn + '&ps=' + PAGE_SIZE;
            setStatus('正在读取第 ' + pn + ' 页粉丝…');
            const response = await fetch(url, {credentials: 'include'});
            if (!response.ok) {
                throw new Error('B站接口 HTTP ' + response.status);
            }
            const body = await response.json();
            if (body.code !== 0) {
                throw new Error('B站接口返回错误 ' + body.code + (body.message ? '：' + body.message : ''));
            }
            const list = (body.data && body.data.list) || [];
            if (typeof (body.data && body.data.total) === 'number') {
                total = body.data.total;
            }
            if (list.length === 0) {
                break;
            }
            for (const entry of list) {
                followers.set(String(entry.mid), follower(entry));
            }
        }
        return Array.from(followers.values());
    }

    function brief(entry) {
        return {mid: entry.mid, uname: entry.uname};
    }

    function recordSnapshot(mid, followers, takenAt) {
        const state = load(mid);
        const previous = state.snapshot;
        const now = new Set(followers.map((entry) => entry.mid));
        if (previous) {
            const before = new Set(previous.followers.map((entry) => entry.mid));
            state.pending = {
                since: previous.takenAt,
                at: takenAt,
                gained: followers.filter((entry) => !before.has(entry.mid)).map(brief),
                lost: previous.followers.filter((entry) => !now.has(entry.mid)).map(brief)
            };
        }
        for (const entry of followers) {
            const seen = state.ledger[entry.mid] || {uname: entry.uname, firstSeen: takenAt};
            seen.uname = entry.uname;
            seen.lastSeen = takenAt;
            state.ledger[entry.mid] = seen;
        }
        state.snapshot = {takenAt, total: followers.length, followers};
        store(mid, state);
        return state;
    }

    async function takeSnapshot() {
        const mid = accountId();
        if (!mid) {
            setStatus('未登录：请先在伴侣中登录 B站，再拍摄快照。', true);
            return;
        }
        try {
            const followers = await fetchFollowers(mid);
            const state = recordSnapshot(mid, followers, new Date().toISOString());
            render(mid);
            const changes = state.pending
                ? '；新增 ' + state.pending.gained.length + '，减少 ' + state.pending.lost.length
                : '；已作为首个基准';
            setStatus('快照完成：共 ' + followers.length + ' 位粉丝' + changes + '。');
        } catch (error) {
            setStatus('快照失败：' + (error && error.message || error), true);
        }
    }

    function stamp(iso) {
        return iso.replace(/\.\d+Z$/, '').replace(/[-:]/g, '').replace('T', '-');
    }

    function csvField(value) {
        const text = String(value);
        return /[",\r\n]/.test(text) ? '"' + text.replace(/"/g, '""') + '"' : text;
    }

    // Saves as a browser page does: a Blob object URL on an <a download> that is clicked.
    function download(name, mime, text) {
        const url = URL.createObjectURL(new Blob([text], {type: mime}));
        const anchor = document.createElement('a');
        anchor.href = url;
        anchor.download = name;
        anchor.click();
        setTimeout(() => URL.revokeObjectURL(url), 10000);
    }

    function save(format) {
        const mid = accountId();
        const state = mid ? load(mid) : null;
        if (!state || !state.snapshot) {
            setStatus(mid ? '请先拍摄快照或导入基准。' : '未登录：请先在伴侣中登录 B站。', true);
            return;
        }
        const snapshot = state.snapshot;
        const base = 'B站粉丝快照-' + mid + '-' + stamp(snapshot.takenAt);
        if (format === 'json') {
            const data = {tool: TOOL, version: 1, mid, takenAt: snapshot.takenAt, total: snapshot.total,
                followers: snapshot.followers, changes: state.pending, ledger: state.ledger};
            download(base + '.json', 'application/json', JSON.stringify(data, null, 2));
        } else {
            const rows = [['mid', 'uname', 'mtime'].join(',')].concat(snapshot.followers.map((entry) =>
                [entry.mid, entry.uname, entry.mtime].map(csvField).join(',')));
            download(base + '.csv', 'text/csv', '\ufeff' + rows.join('\r\n') + '\r\n');
        }
        setStatus('已交给保存：' + base + '.' + format);
    }

    async function importFile(file) {
        try {
            const data = JSON.parse(await file.text());
            if (!data || data.tool !== TOOL || !Array.isArray(data.followers) || !data.takenAt) {
                throw new Error('不是本工具保存的快照 JSON');
            }
            const mid = accountId() || String(data.mid || '');
            if (!mid || String(data.mid) !== mid) {
                throw new Error('文件不属于当前登录账号');
            }
            const state = load(mid);
            const followers = data.followers.map(follower);
            state.snapshot = {takenAt: String(data.takenAt), total: followers.length, followers};
            state.pending = null;
            for (const [id, seen] of Object.entries(data.ledger || {})) {
                state.ledger[id] = state.ledger[id] || seen;
            }
            store(mid, state);
            render(mid);
            setStatus('已导入基准：' + followers.length + ' 位粉丝（' + data.takenAt + '）。');
        } catch (error) {
            setStatus('文件无法读取：' + (error && error.message || error), true);
        }
    }

    const panel = document.createElement('div');
    panel.id = PANEL_ID;
    panel.style.cssText = 'position:fixed;left:8px;right:8px;bottom:8px;z-index:2147483646;max-height:45vh;'
        + 'overflow:auto;padding:10px;border-radius:8px;background:#1f2329;color:#f2f3f5;'
        + 'font:13px/1.5 sans-serif;box-shadow:0 2px 10px rgba(0,0,0,.4);';
    panel.innerHTML = '<div style="font-weight:bold;margin-bottom:6px">B站粉丝快照</div>'
        + '<div data-role="buttons"></div>'
        + '<div data-role="status" style="margin:6px 0"></div>'
        + '<div data-role="summary"></div>';
    const input = document.createElement('input');
    input.type = 'file';
    input.accept = '.json,application/json';
    input.style.display = 'none';
    input.addEventListener('change', () => {
        if (input.files && input.files[0]) {
            importFile(input.files[0]);
        }
        input.value = '';
    });
    panel.appendChild(input);
    const buttons = panel.querySelector('[data-role="buttons"]');
    for (const [action, label, handler] of [
        ['snapshot', '拍摄快照', takeSnapshot],
        ['save-json', '保存 JSON', () => save('json')],
        ['save-csv', '保存 CSV', () => save('csv')],
        ['import', '导入 JSON', () => input.click()]
    ]) {
        const button = document.createElement('button');
        button.type = 'button';
        button.dataset.action = action;
        button.textContent = label;
        button.style.cssText = 'margin:0 6px 6px 0;padding:6px 10px;border:0;border-radius:4px;'
            + 'background:#00a1d6;color:#fff;font-size:13px;';
        button.addEventListener('click', handler);
        buttons.appendChild(button);
    }

    function setStatus(message, error) {
        const status = panel.querySelector('[data-role="status"]');
        status.textContent = message;
        status.style.color = error ? '#ff8a80' : '#f2f3f5';
    }

    function names(list) {
        const shown = list.slice(0, LIST_LIMIT).map((entry) => entry.uname || entry.mid).join('、');
        return list.length > LIST_LIMIT ? shown + ' 等 ' + list.length + ' 人' : shown || '无';
    }

    function render(mid) {
        const summary = panel.querySelector('[data-role="summary"]');
        const state = mid ? load(mid) : null;
        if (!state || !state.snapshot) {
            summary.textContent = '尚无快照：点击“拍摄快照”建立基准。';
            return;
        }
        const lines = ['基准：' + state.snapshot.takenAt + '，' + state.snapshot.total + ' 位粉丝',
            '账本：共见过 ' + Object.keys(state.ledger).length + ' 位粉丝'];
        if (state.pending) {
            lines.push('自 ' + state.pending.since + ' 以来新增 ' + state.pending.gained.length + '：'
                + names(state.pending.gained));
            lines.push('减少 ' + state.pending.lost.length + '：' + names(state.pending.lost));
        }
        summary.textContent = lines.join('\n');
        summary.style.whiteSpace = 'pre-wrap';
    }

    document.body.appendChild(panel);
    render(accountId());
    setStatus(accountId() ? '快照工具已就绪。' : '未登录：请先在伴侣中登录 B站。', !accountId());
})();
