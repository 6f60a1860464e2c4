/*
 * Tests check the mocking helpers inherited from AbstractTest: static mocks of ConfigProvider,
 * JsonbBuilder and HttpClient, builders for mocked configuration and servlet requests, and the
 * cleanup that closes these mocks. The getters are expected to store each mock in the matching
 * field below, so tests compare the fields with the getter results by identity.
 */
package ci.gouv.dgbf.extension.test;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.util.Map;

import org.eclipse.microprofile.config.ConfigProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class AbstractTestTest extends AbstractTest {

	/**
	 * Never assigned in this class; the inherited getters are expected to fill these fields.
	 */
	MockedStatic<ConfigProvider> configProvider;
	MockedStatic<JsonbBuilder> jsonbBuilder;
	MockedStatic<HttpClient> httpClient;

	@AfterEach
	void after() {
		// Closes the open static mocks so the next test starts without a leftover mock on the
		// thread.
		clean();
	}

	@Test
	void mockMicroProfileConfig_answersOnlyTheLatestIdentifier() {
		mockMicroProfileConfig(String.class, "a", "1");
		assertEquals("1", ConfigProvider.getConfig().getValue("a", String.class));
		assertNull(ConfigProvider.getConfig().getValue("b", String.class));
		// Passing the existing mock re-stubs it instead of opening a second one, so "a" then
		// answers null.
		mockMicroProfileConfig(Integer.class, "b", 2, configProvider);
		assertEquals(2, ConfigProvider.getConfig().getValue("b", Integer.class));
		assertNull(ConfigProvider.getConfig().getValue("a", String.class));
	}

	@Test
	void mockedConfigurationBuilder_answersTheValueOrThrows() {
		new MockedConfigurationBuilder<>(String.class, "a").value("1").build();
		assertEquals("1", ConfigProvider.getConfig().getValue("a", String.class));
		IllegalStateException throwable = new IllegalStateException();
		new MockedConfigurationBuilder<>(String.class, "a").value("1").throwable(throwable).build();
		// With a throwable, getConfig itself throws that same instance before any value is read.
		assertSame(throwable, assertThrows(IllegalStateException.class, ConfigProvider::getConfig));
	}

	@Test
	void mockJson_convertsBothWays() {
		Object object = new Object();
		mockJson(Object.class, object, "{}");
		Jsonb jsonb = JsonbBuilder.create();
		assertEquals("{}", jsonb.toJson(object));
		assertSame(object, jsonb.fromJson("{}", Object.class));
	}

	@Test
	void mockedHttpServletRequestGetter_answersMapParameters() {
		HttpServletRequest request = new MockedHttpServletRequestGetter().parameterCollection(Map.of("a", "1")).get();
		assertEquals("1", request.getParameter("a"));
		assertNull(request.getParameter("b"));
		assertNull(new MockedHttpServletRequestGetter().get().getParameter("a"));
	}

	@Test
	void staticMocks_areCreatedOnceInTheNamedFields() {
		assertNotNull(getConfigProvider());
		assertSame(configProvider, getConfigProvider());
		assertSame(getJsonbBuilder(), jsonbBuilder);
		HttpClient client = Mockito.mock(HttpClient.class);
		getHttpClient().when(HttpClient::newHttpClient).thenReturn(client);
		assertSame(client, HttpClient.newHttpClient());
		// The container set through the fluent call replaces the null given to the constructor.
		assertSame(httpClient, new MockedStaticGetter<>(null, HttpClient.class).container(this).clazz(HttpClient.class).get());
	}

	@Test
	void absentField_answersNullAndPrintsOnlyWhenNotSilent() {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed));
		try {
			assertNull(new MockedStaticGetter<>(this, HttpClient.class).fieldName("absent").silent(Boolean.TRUE).get());
			// Cleaning an instance that holds no mocks must write nothing to System.err.
			new AbstractTest() {}.clean();
			assertEquals(0, printed.size());
			assertNull(new MockedStaticGetter<>(this, HttpClient.class).fieldName("absent").get());
			// Without silent, the failed lookup is reported on System.err, yet get still answers
			// null.
			assertTrue(printed.toString().contains("NoSuchFieldException"));
		} finally {
			System.setErr(err);
		}
	}

	@Test
	void closeMockAndClean_closeOpenMocksAndRestoreRealStatics() {
		// Null and already closed mocks are accepted without an exception.
		closeMock(null);
		MockedStatic<JsonbBuilder> mock = getJsonbBuilder();
		closeMock(mock);
		assertTrue(mock.isClosed());
		closeMock(mock);
		getConfigProvider();
		assertNotNull(getHttpClient());
		// The open HttpClient mock has no stubbing, so the factory answers null until clean
		// restores the real method.
		assertNull(HttpClient.newHttpClient());
		clean();
		assertTrue(configProvider.isClosed() && httpClient.isClosed());
		assertNotNull(HttpClient.newHttpClient());
	}
}
