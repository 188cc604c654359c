// Companion export bridge. MainActivity evaluates it in the follower page before the snapshot tool.
// The tool saves files the way a browser page does (a Blob object URL on an <a download> that is
// clicked); the bridge catches each such file and hands it to the app's CompanionExport interface
// as a base64 data URL, and shows the app's answer in the page.
(function () {
    'use strict';
    if (window.__BILI_COMPANION_DOWNLOAD_BRIDGE__) {
        return;
    }
    const nonce = __BRIDGE_NONCE_JSON__;
    const blobs = new Map();
    let nextId = 1;

    const createObjectURL = URL.createObjectURL.bind(URL);
    URL.createObjectURL = function (object) {
        const url = createObjectURL(object);
        if (object instanceof Blob) {
            blobs.set(url, object);
        }
        return url;
    };
    const revokeObjectURL = URL.revokeObjectURL.bind(URL);
    URL.revokeObjectURL = function (url) {
        blobs.delete(url);
        revokeObjectURL(url);
    };

    function showMessage(message, success) {
        const toastId = '__bili_companion_export_toast__';
        let toast = document.getElementById(toastId);
        if (!toast) {
            toast = document.createElement('div');
            toast.id = toastId;
            toast.style.cssText = 'position:fixed;left:12px;right:12px;bottom:12px;z-index:2147483647;'
                + 'padding:10px 12px;border-radius:6px;color:#fff;font:14px/1.4 sans-serif;';
            document.body.appendChild(toast);
        }
        toast.style.background = success ? '#1f7a3a' : '#b3261e';
        toast.textContent = message;
        clearTimeout(toast.__hideTimer);
        toast.__hideTimer = setTimeout(() => toast.remove(), 6000);
    }

    // Returns true when the anchor's file was handed to the app.
    function capture(anchor) {
        const exporter = window.CompanionExport;
        const blob = blobs.get(anchor.href);
        if (!exporter || !anchor.hasAttribute('download') || !blob) {
            return false;
        }
        const id = 'export-' + Date.now() + '-' + (nextId++);
        const name = anchor.getAttribute('download') || 'download';
        const mime = blob.type || 'application/octet-stream';
        const reader = new FileReader();
        reader.onload = () => exporter.captureDownload(id, nonce, name, mime, String(reader.result));
        reader.onerror = () => showMessage('保存失败：文件内容读取失败。', false);
        reader.readAsDataURL(blob);
        return true;
    }

    const click = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function () {
        if (!capture(this)) {
            click.call(this);
        }
    };
    document.addEventListener('click', (event) => {
        const anchor = event.target instanceof Element ? event.target.closest('a[download]') : null;
        if (anchor && capture(anchor)) {
            event.preventDefault();
        }
    }, true);

    window.__BILI_COMPANION_DOWNLOAD_BRIDGE__ = {
        onNativeResult(id, success, message) {
            showMessage(String(message), !!success);
        }
    };
})();
