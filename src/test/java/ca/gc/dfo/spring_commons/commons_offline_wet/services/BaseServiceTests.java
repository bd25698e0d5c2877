/*
 * Exercises BaseService helpers through an empty anonymous subclass. The helpers cover detecting a
 * change in a related object's id, parsing a number out of delimited text, turning iterables and
 * optionals into plain values, and returning the request bound to the current thread.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.services;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class BaseServiceTests {

	private final BaseService service = new BaseService() {
	};

	static class Related {
		private final Object id;

		Related(Object id) {
			this.id = id;
		}
	}

	/**
	 * SubRelated declares no id of its own, so these cases need the id lookup to reach the field
	 * declared in Related.
	 */
	static class SubRelated extends Related {
		SubRelated(Object id) {
			super(id);
		}
	}

	@Test
	void relatedObjectChangeComparesIdsAsStrings() {
		// 5L and "5" count as equal because the ids are compared as strings.
		assertThat(service.detectRelatedObjectChanged(new SubRelated(5L), "5")).isFalse();
		assertThat(service.detectRelatedObjectChanged(new SubRelated(5L), 6)).isTrue();
		assertThat(service.detectRelatedObjectChanged(null, 5L)).isTrue();
		assertThat(service.detectRelatedObjectChanged(new Related(5L), null)).isTrue();
		// Both sides null counts as unchanged, and so does a related object whose id is null.
		assertThat(service.detectRelatedObjectChanged(null, null)).isFalse();
		assertThat(service.detectRelatedObjectChanged(new Related(null), 5L)).isFalse();
		// With the field name "code", the expected answer is false even though 5 and 6 differ.
		assertThat(service.detectRelatedObjectChanged(new Related(5L), 6L, "code")).isFalse();
	}

	@Test
	void helpersConvertData() {
		// The text is split on "-", and part 1, "12", becomes the requested type. A part that is
		// not a number gives null.
		assertThat(service.getNumberFromStringData("A-12-B", "-", 1, Long.class)).isEqualTo(12L);
		assertThat(service.getNumberFromStringData("A-x-B", "-", 1, Integer.class)).isNull();
		assertThat(service.iterableToList(null, String.class)).isEmpty();
		assertThat(service.iterableToList(Set.of("a"), String.class)).containsExactly("a");
		assertThat(service.processOptional(Optional.of("a"), String.class)).isEqualTo("a");
		assertThat(service.processOptional(Optional.empty(), String.class)).isNull();
	}

	@Test
	void currentRequestIsTheBoundOne() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			assertThat(service.getCurrentHttpServletRequest()).isSameAs(request);
		} finally {
			// The bound request is removed in finally, so later tests see none even when the
			// assertion fails.
			RequestContextHolder.resetRequestAttributes();
		}
	}
}
