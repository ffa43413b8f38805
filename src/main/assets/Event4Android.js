// Event4Android.js: the agent's H5 probe. It reports to the app through the page's JS interface
// "ixnodor" (CalledByWebview): send (clicks), ajaxsend (XHR), ressend (page and resource timing),
// errsend (JS errors) and getPageId. XHR and errors are watched from the start; the page and click
// monitors start with window.ixnodorPageMonitor() and window.ixnodorEventMonitor(), which the app
// calls after the page has loaded (or, when the probe comes later, sets ixnodor_page_monitor and
// ixnodor_event_monitor for the probe to start them itself).
(function () {
    var bridge = window.ixnodor;
    if (!bridge || window.ixnodorPageMonitor) return;

    var NAV_KEYS = ['navigationStart', 'redirectStart', 'redirectEnd', 'fetchStart', 'domainLookupStart',
        'domainLookupEnd', 'connectStart', 'connectEnd', 'secureConnectionStart', 'requestStart',
        'responseStart', 'unloadEventStart', 'unloadEventEnd', 'domLoading', 'domInteractive',
        'domContentLoadedEventStart', 'domContentLoadedEventEnd', 'domComplete', 'loadEventStart',
        'loadEventEnd'];
    var RES_KEYS = ['name', 'entryType', 'initiatorType', 'startTime', 'duration', 'fetchStart',
        'redirectStart', 'redirectEnd', 'domainLookupStart', 'domainLookupEnd', 'connectStart',
        'connectEnd', 'secureConnectionStart', 'responseStart', 'responseEnd'];

    // A new page: the app sends what it holds of the previous one.
    var pageId = bridge.getPageId(1);
    var errors = [];
    var resourcesSent = 0;
    var loaded = false;
    var pageStarted = false;
    var eventStarted = false;

    function now() {
        return new Date().getTime();
    }

    function copy(from, keys, to) {
        for (var i = 0; i < keys.length; i++) to[keys[i]] = from[keys[i]];
        return to;
    }

    function pageMessage(extra) {
        var payload = copy(extra, Object.keys(extra), {
            url: location.href, domain: location.hostname, port: location.port,
            uri: location.pathname, page_id: pageId, trace_id: ''
        });
        return JSON.stringify({type: 'ixnodor_monitor', payload: payload});
    }

    // Resource timing entries not sent yet; startTime and the others are ms since navigationStart.
    function newResources() {
        var entries = performance.getEntriesByType('resource');
        var list = [];
        for (var i = resourcesSent; i < entries.length; i++) {
            var item = copy(entries[i], RES_KEYS, {});
            item.resquestStart = entries[i].requestStart; // the spelling CalledByWebview reads
            list.push(item);
        }
        resourcesSent = entries.length;
        return list;
    }

    function sendPage() {
        var timing = performance.timing;
        var nav = copy(timing, NAV_KEYS, {pageTime: now()});
        nav.resopnseEnd = timing.responseEnd; // the spelling CalledByWebview reads
        bridge.ressend(pageMessage({
            enterTime: timing.navigationStart, sc_width: screen.width, sc_height: screen.height,
            navigationTiming: nav, resourceTiming: newResources(), error_list: errors.splice(0)
        }));
        loaded = true;
    }

    window.ixnodorPageMonitor = function () {
        if (pageStarted) return;
        pageStarted = true;
        if (document.readyState === 'complete') {
            setTimeout(sendPage, 0);
        } else {
            // after the load handlers, so that loadEventEnd is set
            window.addEventListener('load', function () { setTimeout(sendPage, 0); });
        }
        // The page ends: the app sends its record.
        window.addEventListener('pagehide', function () {
            if (!loaded) return;
            bridge.ressend(pageMessage({
                exitTime: now(), resourceTiming: newResources(), error_list: errors.splice(0)
            }));
        });
    };

    window.ixnodorEventMonitor = function () {
        if (eventStarted) return;
        eventStarted = true;
        document.addEventListener('click', function (e) {
            var link = e.target.closest ? e.target.closest('a') : null;
            var text = (link || e.target).innerText || e.target.value || '';
            bridge.send(JSON.stringify({payload: {
                linkText: text.trim().substring(0, 100), linkUrl: link ? link.href : '',
                page_id: pageId, url: location.href
            }}));
        }, true);
    };

    window.addEventListener('error', function (e) {
        errors.push({
            time: now(), url: e.filename || location.href, msg: e.message, line: e.lineno,
            column: e.colno, type: e.error ? e.error.name : 'Error', stack: e.error ? e.error.stack : ''
        });
        // before the page is sent, errors go with its timing
        if (loaded) bridge.errsend(pageMessage({error_list: errors.splice(0)}));
    });

    var xhrOpen = XMLHttpRequest.prototype.open;
    var xhrSend = XMLHttpRequest.prototype.send;

    XMLHttpRequest.prototype.open = function (method, url, async) {
        var a = document.createElement('a');
        a.href = url;
        this.ixnodorTarget = a;
        this.ixnodorEvent = {
            trace_id: '', req_url: a.href, req_metnod: method, is_asyn: async !== false,
            new_xhr_time: now(), open_time: now()
        };
        return xhrOpen.apply(this, arguments);
    };

    XMLHttpRequest.prototype.send = function (body) {
        var xhr = this;
        var ev = xhr.ixnodorEvent;
        if (ev) {
            ev.req_time = ev.send_time = now();
            ev.req_size = body ? String(body).length : 0;
            xhr.addEventListener('readystatechange', function () {
                if (xhr.readyState === 2) ev.firstbyte_time = now();
                if (xhr.readyState === 4) ev.lastbyte_time = ev.onreadystatechange_time = ev.cb_start_time = now();
            });
            ['load', 'error', 'timeout', 'abort'].forEach(function (type) {
                xhr.addEventListener(type, function () { ev.eve_type = type; });
            });
            xhr.addEventListener('loadend', function () {
                ev.cb_end_time = ev.res_time = now();
                ev.rep_code = xhr.status;
                ev.code_text = xhr.statusText;
                ev.rep_size = (xhr.responseType === '' || xhr.responseType === 'text') ? xhr.responseText.length : 0;
                ev.timeout = xhr.timeout;
                ev.is_err = (xhr.status === 0 || xhr.status >= 400) ? 1 : 0;
                bridge.ajaxsend(JSON.stringify({type: 'ixnodor_monitor_ajax', payload: {
                    url: location.href, domain: xhr.ixnodorTarget.hostname,
                    port: xhr.ixnodorTarget.port, uri: xhr.ixnodorTarget.pathname,
                    page_id: pageId, events: [ev]
                }}));
            });
        }
        return xhrSend.apply(this, arguments);
    };

    if (window.ixnodor_page_monitor) window.ixnodorPageMonitor();
    if (window.ixnodor_event_monitor) window.ixnodorEventMonitor();
})();
