/*
 * Base for Mockito tests that stubs the static entry points of MicroProfile Config, JSON-B and
 * HttpClient. Each static mock is found reflectively in a field of the running test object, named
 * after the mocked class, and is created and stored there on first request. Later requests return
 * that same stored mock. The config and JSON helpers stub ConfigProvider.getConfig or
 * JsonbBuilder.create to return plain mocks that answer the given values. clean closes whichever
 * of the three mocks exist.
 */
package ci.gouv.dgbf.extension.test;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.net.http.HttpClient;
import java.util.Map;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.stubbing.OngoingStubbing;

public abstract class AbstractTest {

	/**
	 * The Config mock answers only this identifier and class pair; other keys get Mockito
	 * defaults. Stubbing getConfig again replaces the earlier answer, so after two calls with
	 * different keys only the second key is served.
	 */
	protected <T> void mockMicroProfileConfig(Class<T> valueClass,String identifier,T value,MockedStatic<ConfigProvider> configProvider) {
		Config config = Mockito.mock(Config.class);
		Mockito.when(config.getValue(identifier, valueClass)).thenReturn(value);
			
		configProvider.when(() -> ConfigProvider.getConfig()).thenReturn(config);	
	}
	
	protected <T> void mockMicroProfileConfig(Class<T> valueClass,String identifier,T value) {
		mockMicroProfileConfig(valueClass,identifier,value,getConfigProvider());
	}
	
	/**
	 * Null is accepted because the getters return null when the field is missing or unreadable;
	 * the isClosed check lets this run again after an earlier close.
	 */
	protected void closeMock(MockedStatic<?> mock) {
		if(mock == null || mock.isClosed())
			return;
		mock.close();
	}
	
	/**
	 * Both directions are stubbed, so toJson(object) gives string and fromJson(string, clazz)
	 * gives object back, with arguments matched by equals.
	 */
	protected <T> void mockJson(Class<T> clazz,T object,String string) {
		Jsonb jsonb = Mockito.mock(Jsonb.class);
		getJsonbBuilder().when(() -> JsonbBuilder.create()).thenReturn(jsonb);
		Mockito.when(jsonb.toJson(object)).thenReturn(string);
		Mockito.when(jsonb.fromJson(string,clazz)).thenReturn(object);
	}
	
	/**
	 * Passing TRUE hides stack traces from failed lookups; null or FALSE prints them.
	 */
	protected <T> MockedStatic<ConfigProvider> getConfigProvider(Boolean silent) {
		return new MockedStaticGetter<>(this,ConfigProvider.class).silent(silent).get();	
	}

	protected <T> MockedStatic<ConfigProvider> getConfigProvider() {
		return getConfigProvider(null);	
	}
	
	protected <T> MockedStatic<JsonbBuilder> getJsonbBuilder(Boolean silent) {
		return new MockedStaticGetter<>(this,JsonbBuilder.class).silent(silent).get();	
	}

	protected <T> MockedStatic<JsonbBuilder> getJsonbBuilder() {
		return getJsonbBuilder(null);	
	}
	
	protected <T> MockedStatic<HttpClient> getHttpClient(Boolean silent) {
		return new MockedStaticGetter<>(this,HttpClient.class).silent(silent).get();	
	}

	protected <T> MockedStatic<HttpClient> getHttpClient() {
		return getHttpClient(null);	
	}
	
	protected class MockedHttpServletRequestGetter {
		
		public Map<String,String> parameterCollection;

		public MockedHttpServletRequestGetter() {
		}

		/**
		 * Each call builds a new request mock. A parameter name absent from the map makes
		 * getParameter return null.
		 */
		public HttpServletRequest get() {
			HttpServletRequest httpServletRequest = Mockito.mock(HttpServletRequest.class);
			if(parameterCollection != null)
				parameterCollection.forEach((key,value) -> {
					Mockito.when(httpServletRequest.getParameter(key)).thenReturn(value);
				});
			return httpServletRequest;
		}

		public MockedHttpServletRequestGetter parameterCollection(Map<String, String> parameterCollection) {
			this.parameterCollection = parameterCollection;
			return this;
		}		
	}
	
	protected class MockedConfigurationBuilder<T> {		
		
		Class<T> clazz;
		String identifier;
		T value;
		Throwable throwable;
		
		public MockedConfigurationBuilder(Class<T> clazz, String identifier) {
			super();
			this.clazz = clazz;
			this.identifier = identifier;
		}
		
		/**
		 * Without a value call, getValue returns null. When a throwable is set, getConfig throws
		 * it, so the stubbed Config is never handed out.
		 */
		public void build() {
			Config config = Mockito.mock(Config.class);
			Mockito.when(config.getValue(identifier, clazz)).thenReturn(value);
			OngoingStubbing<Object> ongoingStubbing = getConfigProvider().when(() -> ConfigProvider.getConfig());
			if(throwable == null)
				ongoingStubbing.thenReturn(config);
			else
				ongoingStubbing.thenThrow(throwable);
		}

		public MockedConfigurationBuilder<T> clazz(Class<T> clazz) {
			this.clazz = clazz;
			return this;
		}

		public MockedConfigurationBuilder<T> identifier(String identifier) {
			this.identifier = identifier;
			return this;
		}

		public MockedConfigurationBuilder<T> value(T value) {
			this.value = value;
			return this;
		}
		
		public MockedConfigurationBuilder<T> throwable(Throwable throwable) {
			this.throwable = throwable;
			return this;
		}
	}
	
	/**
	 * Reads, or creates and stores, a static mock held in the container field named after the mocked class
	 * (simple name with a lower-case first letter).
	 */
	protected static class MockedStaticGetter<T> {
		
		public Object container;
		public Class<T> clazz;
		public String fieldName;
		public Boolean silent;
		
		public MockedStaticGetter(Object container,Class<T> clazz) {
			this.container = container;
			this.clazz = clazz;
			// Lower-cases the first letter of the simple name, e.g. ConfigProvider becomes
			// configProvider and HttpClient becomes httpClient.
			this.fieldName = clazz.getSimpleName().substring(0,1).toLowerCase()+clazz.getSimpleName().substring(1);
		}
		
		@SuppressWarnings("unchecked")
		public MockedStatic<T> get() {
			MockedStatic<T> instance = null;
			Field field = null;
			try {
				// getDeclaredField looks only at the runtime class, so the field must be declared
				// on the concrete test class, not inherited.
				field = container.getClass().getDeclaredField(fieldName);
			} catch (Exception exception) {
				if(! Boolean.TRUE.equals(silent))
					exception.printStackTrace();
				return null;
			}
			
			if(field == null) {
				return null;
			}
			
			// Needed so that private fields in the test class can be read and written.
			field.setAccessible(Boolean.TRUE);
			try {
				instance = (MockedStatic<T>) field.get(container);
			} catch (Exception exception) {
				if(! Boolean.TRUE.equals(silent))
					exception.printStackTrace();
				return null;
			}
			
			// Creates the mock only when the field is still null and stores it, so later calls
			// share the mock until it is closed.
			if(instance == null) {
				try {
					field.set(container, instance = Mockito.mockStatic(clazz));
				} catch (Exception exception) {
					if(! Boolean.TRUE.equals(silent))
						exception.printStackTrace();
					return null;
				}
			}
			
			return instance;
		}

		public MockedStaticGetter<T> container(Object container) {
			this.container = container;
			return this;
		}

		public MockedStaticGetter<T> clazz(Class<T> clazz) {
			this.clazz = clazz;
			return this;
		}

		public MockedStaticGetter<T> fieldName(String fieldName) {
			this.fieldName = fieldName;
			return this;
		}

		public MockedStaticGetter<T> silent(Boolean silent) {
			this.silent = silent;
			return this;
		}
	}
	
	/**
	 * Silent lookups, because a test class may declare only some of the three fields.
	 */
	protected void clean() {
		closeMock(getJsonbBuilder(Boolean.TRUE));	
		closeMock(getConfigProvider(Boolean.TRUE));	
		closeMock(getHttpClient(Boolean.TRUE));	
	}
	
}
