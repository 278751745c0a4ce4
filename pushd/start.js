// Starts the real push server pushd (npm pushd 1.6.5) with this folder's settings.js (run by pushd.sh start).
// pushd reads its settings with require('./settings'): settings.js is preloaded into require.cache under the
// resolved path of node_modules/pushd/settings.coffee, so nothing inside node_modules is edited.
// Writes its own pid to run/pushd.pid (under setsid, the shell's $! is not node's pid).
const fs = require('fs');
const path = require('path');
const Module = require('module');

require('coffee-script/register');

const settingsPath = require.resolve('pushd/settings.coffee');
const settings = new Module(settingsPath, module);
settings.filename = settingsPath;
settings.paths = Module._nodeModulePaths(path.dirname(settingsPath));
settings.exports = require('./settings');
settings.loaded = true;
require.cache[settingsPath] = settings;

const runDir = path.join(__dirname, 'run');
fs.mkdirSync(runDir, { recursive: true });
fs.writeFileSync(path.join(runDir, 'pushd.pid'), String(process.pid));

require('pushd/pushd.coffee');
