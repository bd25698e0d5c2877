// Page-side script: registers the service worker, caches this page, shows the connection status
// and asks for persistent storage. The page layout hands over its settings as data attributes of
// the html element.
(function () {
var cacheName='';
var html = document.documentElement;
var basePath = document.currentScript.src.replace(/offline-wet\.js.*$/, '');

if ('serviceWorker' in navigator) {
	navigator.serviceWorker.register(html.getAttribute('data-sw-path'));
}

if ('caches' in window) {
	// the page with its scripts and stylesheets
	var paths = [location.href];
	document.querySelectorAll('script[src], link[rel=stylesheet]').forEach(function (element) {
		paths.push(element.src || element.href);
	});
	caches.open(cacheName).then(function (cache) {
		return cache.addAll(paths);
	});
}

function showMessage(elementId, key) {
	var element = document.getElementById(elementId);
	if (element) {
		element.innerHTML = $.getMessage(key);
		element.hidden = false;
	}
}

function heartbeat() {
	// with the server down, the service worker answers with the offline fallback page instead
	fetch(basePath + 'heartbeat', {cache: 'no-store'}).then(function (response) {
		return response.ok ? response.text() : '';
	}).then(function (body) {
		showMessage('ow-connection', body === 'bump' ? 'online' : 'offline');
	}, function () {
		showMessage('ow-connection', 'offline');
	});
}

document.addEventListener('DOMContentLoaded', function () {
	heartbeat();
	setInterval(heartbeat, 30000);

	if (html.getAttribute('data-persistent-storage') === 'true' && navigator.storage && navigator.storage.persist) {
		navigator.storage.persist().then(function (granted) {
			if (!granted) {
				showMessage('ow-warning', 'warning.no_persistant_storage');
			}
		});
	}
});
})();
