// Runs the snapshot tool and its export bridge in Debian's Chromium on the follower page's URL,
// injected the way MainActivity injects them; routes stand in for the page and the follower API,
// and a recorder stands in for the app's CompanionExport object.
import {test, before, after} from 'node:test';
import assert from 'node:assert/strict';
import {readFileSync} from 'node:fs';
import {chromium} from 'playwright-core';

const assets = new URL('../../main/assets/', import.meta.url);
const BRIDGE = readFileSync(new URL('companion-export-bridge.js', assets), 'utf8');
const TOOL = readFileSync(new URL('bilibili-follower-mobile.user.js', assets), 'utf8');
const NONCE = 'ab'.repeat(24);
const PANEL = '#__bili_mobile_follower_test__';
let browser;

before(async () => {
    browser = await chromium.launch({executablePath: '/usr/bin/chromium', args: ['--headless',
        '--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run',
        '--disable-background-networking', '--disable-component-update', '--disable-sync']});
});
after(() => browser.close());

const followers = (from, to) => Array.from({length: to - from + 1}, (_, i) => ({mid: from + i, uname: 'fan' + (from + i), mtime: 1700000000 + i}));

// api(pn) answers the follower API for one page; signedIn sets the DedeUserID cookie.
async function open({signedIn = true, api = () => ({code: 0, data: {list: [], total: 0}})} = {}) {
    const context = await browser.newContext();
    await context.route('**', (route) => route.abort());
    await context.route('https://space.bilibili.com/h5/follow', (route) => route.fulfill({contentType: 'text/html', body: '<!doctype html><title>follow</title><body></body>'}));
    await context.route('https://api.bilibili.com/x/relation/followers?**', (route) => {
        const url = new URL(route.request().url());
        assert.equal(url.searchParams.get('vmid'), '42');
        route.fulfill({contentType: 'application/json', body: JSON.stringify(api(Number(url.searchParams.get('pn')))),
            headers: {'access-control-allow-origin': 'https://space.bilibili.com', 'access-control-allow-credentials': 'true'}});
    });
    await context.addInitScript(() => {
        window.__calls = [];
        window.CompanionExport = {captureDownload: (...args) => window.__calls.push(args)};
    });
    if (signedIn) {
        await context.addCookies([{name: 'DedeUserID', value: '42', domain: '.bilibili.com', path: '/', secure: true}]);
    }
    const page = await context.newPage();
    await page.goto('https://space.bilibili.com/h5/follow');
    return page;
}

// As MainActivity.injectSnapshotTool and injectUserscript do it.
async function inject(page) {
    await page.evaluate((source) => (0, eval)(source), BRIDGE.replace('__BRIDGE_NONCE_JSON__', JSON.stringify(NONCE)));
    const expression = "(function(){const id='__bili_mobile_follower_test__';"
        + "if(document.getElementById(id)){return JSON.stringify({ok:true,alreadyPresent:true});}"
        + 'try{(0,eval)(' + JSON.stringify(TOOL + '\n//# sourceURL=bilibili-follower-mobile-companion.user.js')
        + ');return JSON.stringify({ok:!!document.getElementById(id),alreadyPresent:false});'
        + '}catch(error){return JSON.stringify({ok:false,error:String(error&&error.message||error)});}})()';
    return JSON.parse(await page.evaluate((source) => (0, eval)(source), expression));
}

const shown = (page, text) => page.waitForFunction((expected) =>
    document.querySelector('#__bili_mobile_follower_test__ [data-role="status"]').textContent.includes(expected), text);

async function press(page, action, expected) {
    await page.click(`${PANEL} [data-action="${action}"]`);
    if (expected) {
        await shown(page, expected);
    }
}

const summary = (page) => page.textContent(`${PANEL} [data-role="summary"]`);

test('the panel is mounted once', async () => {
    const page = await open();
    assert.deepEqual(await inject(page), {ok: true, alreadyPresent: false});
    assert.deepEqual(await inject(page), {ok: true, alreadyPresent: true});
    assert.equal(await page.locator(PANEL).count(), 1);
});

test('a snapshot over two pages, then one that shows who was gained and lost', async () => {
    let list = followers(1, 60);
    const page = await open({api: (pn) => ({code: 0, data: {list: list.slice((pn - 1) * 50, pn * 50), total: list.length}})});
    await inject(page);
    await press(page, 'snapshot', '快照完成：共 60 位粉丝；已作为首个基准');
    list = followers(2, 61);
    await press(page, 'snapshot', '快照完成：共 60 位粉丝；新增 1，减少 1');
    const text = await summary(page);
    assert.match(text, /新增 1：fan61/);
    assert.match(text, /减少 1：fan1$/);
    assert.match(text, /共见过 61 位粉丝/);
});

test('saving JSON and CSV reaches the app once each, and its answer shows', async () => {
    const page = await open({api: () => ({code: 0, data: {list: followers(1, 2), total: 2}})});
    await inject(page);
    await inject(page);
    await press(page, 'snapshot', '快照完成');
    await press(page, 'save-json');
    await press(page, 'save-csv');
    await page.waitForFunction(() => window.__calls.length === 2);
    await page.waitForTimeout(200);
    const calls = await page.evaluate(() => window.__calls);
    assert.equal(calls.length, 2);
    const [json, csv] = calls;
    for (const [call, mime, extension] of [[json, 'application/json', '.json'], [csv, 'text/csv', '.csv']]) {
        assert.equal(call[1], NONCE);
        assert.ok(call[2].startsWith('B站粉丝') && call[2].endsWith(extension), call[2]);
        assert.equal(call[3], mime);
        assert.ok(call[4].startsWith(`data:${mime};base64,`));
    }
    const saved = JSON.parse(Buffer.from(json[4].split(',')[1], 'base64').toString('utf8'));
    assert.deepEqual(saved.followers.map((entry) => entry.mid), ['1', '2']);
    assert.equal(Buffer.from(csv[4].split(',')[1], 'base64').toString('utf8'), '\ufeffmid,uname,mtime\r\n1,fan1,1700000000\r\n2,fan2,1700000001\r\n');
    await page.evaluate((id) => window.__BILI_COMPANION_DOWNLOAD_BRIDGE__.onNativeResult(id, true, '保存成功：Download/x.json'), json[0]);
    assert.equal(await page.textContent('#__bili_companion_export_toast__'), '保存成功：Download/x.json');
});

test('importing a saved file sets the baseline; a bad file is reported', async () => {
    const page = await open();
    await inject(page);
    const saved = {tool: 'bili-follower-snapshot', version: 1, mid: '42', takenAt: '2026-01-02T03:04:05.000Z', followers: followers(1, 3)};
    await page.setInputFiles(`${PANEL} input[type=file]`, {name: 'B站粉丝快照.json', mimeType: 'application/json', buffer: Buffer.from(JSON.stringify(saved))});
    await shown(page, '已导入基准：3 位粉丝');
    assert.match(await summary(page), /基准：2026-01-02T03:04:05.000Z，3 位粉丝/);
    await page.setInputFiles(`${PANEL} input[type=file]`, {name: 'x.json', mimeType: 'application/json', buffer: Buffer.from('{oops')});
    await shown(page, '文件无法读取');
    assert.match(await summary(page), /3 位粉丝/);
});

test('not signed in and API errors are reported', async () => {
    const anonymous = await open({signedIn: false});
    await inject(anonymous);
    await press(anonymous, 'snapshot', '未登录');
    const failing = await open({api: () => ({code: -101, message: '账号未登录'})});
    await inject(failing);
    await press(failing, 'snapshot', '快照失败：B站接口返回错误 -101：账号未登录');
});
