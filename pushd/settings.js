// Settings of the real push server pushd (npm pushd 1.6.5) used by this project's tests.
// start.js puts them in place of node_modules/pushd/settings.coffee (the shipped one enables APNS with bundled certs).
// GCM only (a dummy key: deliveries to Google fail in the log, pushd keeps running), HTTP on 127.0.0.1:8085,
// redis on 127.0.0.1:6379. Binding to 127.0.0.1 (not a bare port) keeps the publish ACL working.
exports.server = {
	redis_host: '127.0.0.1',
	redis_port: 6379,
	tcp_port: { host: '127.0.0.1', port: 8085 },
	access_log: true,
	acl: { publish: ['127.0.0.1'] }
};

exports['event-source'] = { enabled: false };

exports.gcm = {
	enabled: true,
	class: require('pushd/lib/pushservices/gcm').PushServiceGCM,
	key: 'dummy-gcm-api-key'
};

exports.logging = [
	{ transport: 'Console', options: { level: 'info', timestamp: true } }
];
