// The Aura page: draws each state it gets, reports what it drew, and makes the 1200 x 630 card.
(function () {
  var vscode = acquireVsCodeApi();
  var app = document.getElementById('app');
  var state = null;

  function el(tag, cls, text, parent) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    if (parent) parent.appendChild(e);
    return e;
  }

  function signed(n) { return (n > 0 ? '+' : n < 0 ? '\u2212' : '\u00b1') + Math.abs(n).toLocaleString('en-US'); }

  function render(s) {
    state = s;
    app.innerHTML = '';
    el('h1', null, s.rank.emoji + ' ' + s.totalText + ' aura', app);
    el('h2', null, s.rank.name, app);
    el('p', 'muted', s.rank.vibe, app);
    var bar = el('div', 'bar', null, app);
    el('div', null, null, bar).style.width = Math.round(s.progress * 100) + '%';
    el('p', 'muted', s.next ? Math.floor(s.progress * 100) + '% of the way to ' + s.next.emoji + ' ' + s.next.name +
      ' (' + s.next.min.toLocaleString('en-US') + ')' : 'Max rank. Respect.', app);
    el('p', null, '\uD83D\uDD25 ' + s.streak + '-day streak \u00b7 best ' + s.bestStreak + ' \u00b7 today ' + signed(s.today), app);

    el('h3', null, 'This week', app);
    var week = el('div', 'week', null, app);
    var max = Math.max.apply(null, s.week.map(function (d) { return Math.abs(d.aura); }).concat([1]));
    s.week.forEach(function (d) {
      var col = el('div', null, null, week);
      el('span', null, null, col).style.height = Math.round(50 * Math.abs(d.aura) / max) + 'px';
      el('div', null, d.day, col).title = d.key + ': ' + signed(d.aura);
    });

    el('h3', null, 'Top moves', app);
    var top = el('ul', null, null, app);
    if (!s.top.length) el('li', 'muted', 'Nothing yet this week.', top);
    s.top.forEach(function (m) { el('li', null, m.emoji + ' ' + m.label + ' \u00b7 ' + signed(m.aura) + ' (' + m.times + '\u00d7)', top); });

    el('h3', null, 'Recent', app);
    var recent = el('ul', null, null, app);
    if (!s.events.length) el('li', 'muted', 'Code a little and your aura shows up here.', recent);
    s.events.forEach(function (e) {
      var li = el('li', null, null, recent);
      el('span', e.aura < 0 ? 'minus' : 'plus', signed(e.aura), li);
      el('span', null, ' ' + e.emoji + ' ' + e.text + ' ', li);
      el('span', 'muted', e.ago, li);
    });

    el('button', null, 'Copy caption', app).onclick = function () { vscode.postMessage({ type: 'caption' }); };
    el('button', null, 'Share card', app).onclick = card;
    vscode.postMessage({ type: 'rendered', total: s.total });
  }

  function card() {
    if (!state) return;
    var s = state, c = document.createElement('canvas');
    c.width = 1200; c.height = 630;
    var g = c.getContext('2d');
    g.fillStyle = '#1e1f22'; g.fillRect(0, 0, 1200, 630);
    g.fillStyle = '#b07ff0'; g.fillRect(0, 0, 1200, 12);
    g.fillStyle = '#dfe1e5';
    g.font = 'bold 44px sans-serif'; g.fillText(s.rank.emoji + ' ' + s.rank.name, 70, 120);
    g.font = 'bold 110px sans-serif'; g.fillText(s.totalText + ' aura', 70, 260);
    g.font = '36px sans-serif'; g.fillText('\uD83D\uDD25 ' + s.streak + '-day streak', 70, 330);
    var max = Math.max.apply(null, s.week.map(function (d) { return Math.abs(d.aura); }).concat([1]));
    g.font = '24px sans-serif';
    s.week.forEach(function (d, i) {
      var h = Math.round(150 * Math.abs(d.aura) / max), x = 70 + i * 90;
      g.fillStyle = '#b07ff0'; g.fillRect(x, 530 - h, 60, h);
      g.fillStyle = '#8c8f94'; g.fillText(d.day, x, 565);
    });
    g.fillStyle = '#dfe1e5'; g.font = '26px sans-serif';
    g.fillText(s.caption.split('\n')[0], 70, 610, 1060);
    vscode.postMessage({ type: 'card', width: c.width, height: c.height, data: c.toDataURL('image/png') });
  }

  window.addEventListener('message', function (ev) {
    var m = ev.data;
    if (m && m.type === 'state') render(m.data);
    else if (m && m.type === 'makeCard') card();
  });
  vscode.postMessage({ type: 'ready' });
})();
