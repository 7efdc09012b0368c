// STAND-IN for the kweb UI framework: the script every page runs. It applies the changes the server
// pushes over the websocket and sends back clicks, input values and callbackWs(...) answers.
package kweb

/**
 * Click messages carry only the element id and the event name, with no coordinates, buttons or
 * modifier keys, whereas kweb sends those event fields to the server with each click.
 */
internal const val CLIENT_JS = """
(function () {
  var queue = [], ws = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/kweb/ws?id=' + KWEB_ID);
  function send(msg) { var s = JSON.stringify(msg); if (ws.readyState === 1) ws.send(s); else queue.push(s); }
  ws.onopen = function () { queue.forEach(function (s) { ws.send(s); }); queue = []; };
  window.callbackWs = function (id, value) { send({t: 'cb', id: id, v: value === undefined ? null : value}); };
  function runScripts(root) {
    root.querySelectorAll('script').forEach(function (old) {
      var s = document.createElement('script');
      for (var i = 0; i < old.attributes.length; i++) s.setAttribute(old.attributes[i].name, old.attributes[i].value);
      s.text = old.text;
      old.replaceWith(s);
    });
  }
  ws.onmessage = function (m) {
    var op = JSON.parse(m.data), el = op.i ? document.getElementById(op.i) : null;
    switch (op.o) {
      case 'js': (0, eval)(op.v); break;
      case 'add':
        if (!el) break;
        var t = document.createElement('template');
        t.innerHTML = op.h;
        runScripts(t.content);
        el.appendChild(t.content);
        break;
      case 'clr': if (el) el.innerHTML = ''; break;
      case 'txt': if (el) el.textContent = op.v; break;
      case 'attr': if (el) { if (op.v === null || op.v === undefined) el.removeAttribute(op.n); else el.setAttribute(op.n, op.v); } break;
      case 'val': if (el) { if (el.type === 'checkbox') el.checked = op.v === 'true'; else el.value = op.v; } break;
    }
  };
  ws.onclose = function () { document.body.style.opacity = 0.5; };
  document.addEventListener('click', function (e) {
    var el = e.target.closest && e.target.closest('[data-on-click]');
    if (el) send({t: 'ev', id: el.id, ev: 'click'});
  });
  function input(e) {
    var el = e.target;
    if (el.hasAttribute && el.hasAttribute('data-on-input')) send({t: 'in', id: el.id, v: el.type === 'checkbox' ? String(el.checked) : el.value});
  }
  document.addEventListener('input', input);
  document.addEventListener('change', input);
})();
"""
