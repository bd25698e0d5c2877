// Service worker: caches the offline pages and static files, and answers from that cache when the
// network fails.
var cacheOwner = '@cacheOwner@';
var cacheName = '@cacheOwner@-@cacheUUID@';
var fallbackPath = '@contextPath@offline-fallback';
// an empty folder gives an empty entry, which is dropped
var cachePaths = [fallbackPath].concat('@cacheArray@', '@cacheJS@', '@cacheCSS@', '@cacheIMG@')
	.filter(function (path) { return path !== ''; });

self.addEventListener('install', function (event) {
	event.waitUntil(caches.open(cacheName).then(function (cache) {
		return cache.addAll(cachePaths);
	}).then(function () {
		return self.skipWaiting();
	}));
});

// the owner's older caches are deleted
self.addEventListener('activate', function (event) {
	event.waitUntil(caches.keys().then(function (names) {
		return Promise.all(names.filter(function (name) {
			return name.indexOf(cacheOwner + '-') === 0 && name !== cacheName;
		}).map(function (name) {
			return caches.delete(name);
		}));
	}).then(function () {
		return self.clients.claim();
	}));
});

self.addEventListener('fetch', function (event) {
	if (event.request.method !== 'GET') {
		return;
	}
	event.respondWith(fetch(event.request).catch(function () {
		return caches.match(event.request).then(function (response) {
			return response || caches.match(fallbackPath);
		});
	}));
});
