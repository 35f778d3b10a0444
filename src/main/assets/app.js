'use strict';
// Calls go to NativeBridge.request(id, payload); the app answers through NativeCallbacks.resolve.
const pending = {};
let nextId = 0;
window.NativeCallbacks = {
  resolve(id, response) { const settle = pending[id]; delete pending[id]; if (settle) settle(response); }
};
function call(op, fields) {
  const id = 'page-' + (++nextId);
  return new Promise(settle => { pending[id] = settle; NativeBridge.request(id, JSON.stringify(Object.assign({op}, fields))); });
}
const $ = id => document.getElementById(id);
function text(tag, value, cls) { const e = document.createElement(tag); e.textContent = value; if (cls) e.className = cls; return e; }
function showError(el, reply) { el.textContent = reply.ok ? '' : reply.error; return reply.ok; }

// Back closes the open result or preview panel first.
window.ForgeBack = function () {
  for (const id of ['http-result', 'preview']) if (!$(id).hidden) { $(id).hidden = true; return true; }
  return false;
};

const PROVIDERS = ['github', 'cloudflare', 'supabase'], LABELS = {github: 'GitHub', cloudflare: 'Cloudflare', supabase: 'Supabase'};
function showStatus(reply) {
  if (!showError($('connections-error'), reply)) return;
  const box = $('connections'); box.textContent = '';
  for (const p of PROVIDERS) {
    const row = document.createElement('div'); row.className = 'row';
    const connected = reply.data[p];
    row.append(text('span', LABELS[p] + ': ' + (connected ? 'Connected' : 'Not connected')));
    const connect = text('button', 'Connect'), disconnect = text('button', 'Disconnect');
    disconnect.disabled = !connected;
    connect.addEventListener('click', () => call('configure', {provider: p}).then(showStatus));
    disconnect.addEventListener('click', () => call('disconnect', {provider: p}).then(showStatus));
    row.append(connect, disconnect); box.append(row);
  }
}

$('http-send').addEventListener('click', () => {
  const method = $('http-method').value, raw = $('http-body').value.trim(), panel = $('http-result');
  let body = null;
  if (method !== 'GET' && raw) { try { body = JSON.parse(raw); } catch (e) { panel.hidden = false; panel.replaceChildren(text('p', 'The body is not valid JSON.', 'error')); return; } }
  call('http', {provider: $('http-provider').value, path: $('http-path').value, method, body}).then(reply => {
    panel.hidden = false;
    panel.replaceChildren(text('p', 'Status ' + reply.status));
    if (reply.error) panel.append(text('p', reply.error, 'error'));
    if (reply.headers) panel.append(text('pre', 'Headers: ' + JSON.stringify(reply.headers)));
    const items = Array.isArray(reply.data) ? reply.data : [reply.data];
    for (const item of items) if (item && typeof item.html_url === 'string') {
      const open = text('button', 'Open ' + item.html_url);
      open.addEventListener('click', () => call('openExternal', {url: item.html_url}).then(r => showError($('db-error'), r)));
      panel.append(open);
    }
    panel.append(text('pre', JSON.stringify(reply.data, null, 2)));
  });
});

function fillTables(select, button, rows, key) {
  select.replaceChildren(...rows.map(r => text('option', r[key])));
  button.disabled = rows.length === 0;
}
function showRows(rows) {
  const panel = $('preview'), table = document.createElement('table'), keys = rows.length ? Object.keys(rows[0]) : [];
  const head = document.createElement('tr'); keys.forEach(k => head.append(text('th', k))); table.append(head);
  for (const row of rows) { const tr = document.createElement('tr'); keys.forEach(k => tr.append(text('td', String(row[k])))); table.append(tr); }
  panel.hidden = false; panel.replaceChildren(text('p', rows.length + ' rows'), table);
}
const supabaseRows = data => Array.isArray(data) ? data : (data && data.result) || [];
const d1Rows = data => (data && data.result && data.result[0] && data.result[0].results) || [];
$('supabase-tables').addEventListener('click', () => call('supabaseTables', {projectId: $('supabase-project').value}).then(reply => {
  if (showError($('db-error'), reply)) fillTables($('supabase-table'), $('supabase-preview'), supabaseRows(reply.data), 'table_name');
}));
$('supabase-preview').addEventListener('click', () => call('supabasePreview', {projectId: $('supabase-project').value, table: $('supabase-table').value, limit: Number($('supabase-limit').value)}).then(reply => {
  if (showError($('db-error'), reply)) showRows(supabaseRows(reply.data));
}));
$('d1-tables').addEventListener('click', () => call('d1Tables', {accountId: $('d1-account').value, databaseId: $('d1-database').value}).then(reply => {
  if (showError($('db-error'), reply)) fillTables($('d1-table'), $('d1-preview'), d1Rows(reply.data), 'name');
}));
$('d1-preview').addEventListener('click', () => call('d1Preview', {accountId: $('d1-account').value, databaseId: $('d1-database').value, table: $('d1-table').value, limit: Number($('d1-limit').value)}).then(reply => {
  if (showError($('db-error'), reply)) showRows(d1Rows(reply.data));
}));

// The workspace is the notes and the ids typed above.
const WORKSPACE = {notes: 'notes', supabaseProject: 'supabase-project', d1Account: 'd1-account', d1Database: 'd1-database'};
function workspace() { const data = {}; for (const k in WORKSPACE) data[k] = $(WORKSPACE[k]).value; return data; }
function showWorkspace(data) { if (data) for (const k in WORKSPACE) if (typeof data[k] === 'string') $(WORKSPACE[k]).value = data[k]; }
function workspaceReply(done) { return reply => { $('workspace-status').className = reply.ok ? '' : 'error'; $('workspace-status').textContent = reply.ok ? done : reply.error; return reply; }; }
$('save').addEventListener('click', () => call('saveState', {data: workspace()}).then(workspaceReply('Saved.')));
$('export').addEventListener('click', () => call('export', {data: workspace(), filename: 'Forge_Control_Backup.json'}).then(workspaceReply('Exported.')));
$('import').addEventListener('click', () => call('import', {}).then(workspaceReply('Imported.')).then(r => { if (r.ok) showWorkspace(r.data); }));

call('status', {}).then(showStatus);
call('loadState', {}).then(reply => { if (reply.ok) showWorkspace(reply.data); else $('workspace-status').textContent = reply.error; });
