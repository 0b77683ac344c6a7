/*
 * Unit tests for the app.billing helpers that need no Android runtime. The first test checks that
 * the four params builders refuse a null purchase token or product type with an
 * IllegalArgumentException and accept an empty one. The second checks that the purchase and query
 * consumers pass the BillingResult and their data to the handler. The third builds a real
 * ProductDetailsParams through reflection and checks the validator and the filter on it, on null
 * and on an object of the wrong type.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** The billing params builders, consumers and params checks; plain JUnit, no Android needed. */
public class BillingTest {

    /**
     * Runs build, expects an IllegalArgumentException and compares its message exactly, so any
     * change in the wording fails the test.
     */
    private static void refused(String message, Supplier<Object> build) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, build::get).getMessage());
    }

    @Test
    public void paramsBuildersRefuseAMissingTokenOrType() {
        refused("Purchase token must be set", () -> AcknowledgeParams.newBuilder().build());
        // An explicit null token counts as missing, the same as never calling the setter.
        refused("Purchase token must be set", () -> ConsumeParams.newBuilder().setPurchaseToken(null).build());
        refused("Product type must be set", () -> InAppProductParams.newBuilder().build());
        refused("Product type must be set", () -> SubscriptionParams.newBuilder().build());

        // Only a missing value is refused; an empty one passes.
        assertEquals("", AcknowledgeParams.newBuilder().setPurchaseToken("").build().getPurchaseToken());
        assertEquals("tok", ConsumeParams.newBuilder().setPurchaseToken("tok").build().getPurchaseToken());
        assertEquals("", InAppProductParams.newBuilder().setProductType("").build().getProductType());
        assertEquals("subs", SubscriptionParams.newBuilder().setProductType("subs").build().getProductType());
    }

    @Test
    public void consumersHandTheResultToTheirHandler() {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK)
                .setDebugMessage("done").build();
        List<Object> got = new ArrayList<>();

        AcknowledgeParams purchase = AcknowledgeParams.newBuilder().setPurchaseToken("tok").build();
        // The consumer hands its handler the result together with the token of the params it was
        // built with.
        new PurchaseConsumer((result, token) -> got.addAll(Arrays.asList(result, token)), purchase).accept(ok);
        assertEquals(Arrays.asList(ok, "tok"), got);

        QueryPurchasesConsumer query = new QueryPurchasesConsumer((result, purchases) -> got.addAll(Arrays.asList(result, purchases)));
        query.accept(ok);
        query.accept(ok);
        // got already holds two items, so the two query calls fill indexes 2 to 5 in the order
        // result, purchases, result, purchases.
        assertSame(ok, got.get(2));
        // With no purchases supplied, the handler gets an empty list, and a new list object on
        // each call.
        assertEquals(new ArrayList<>(), got.get(3));
        assertNotSame(got.get(3), got.get(5));

        // accept compiles with a String, so the cast to BillingResult happens inside it and fails
        // at run time.
        assertThrows(ClassCastException.class, () -> query.accept("not a result"));
    }

    @Test
    public void productDetailsParamsAreCheckedAndFilteredOut() throws Exception {
        // The ProductDetails constructor that takes the product JSON is reached through reflection
        // to make a real instance.
        Constructor<ProductDetails> json = ProductDetails.class.getDeclaredConstructor(String.class);
        json.setAccessible(true);
        ProductDetailsParams params = ProductDetailsParams.newBuilder()
                .setProductDetails(json.newInstance("{\"productId\":\"premium\",\"type\":\"inapp\"}")).build();

        ProductDetailsParamsValidator validator = new ProductDetailsParamsValidator();
        validator.accept(params);
        // Wrapped so that it returns null, which lets the void call fit refused's Supplier.
        refused("ProductDetailsParams cannot be null.", () -> {
            validator.accept(null);
            return null;
        });
        assertThrows(ClassCastException.class, () -> validator.accept("premium"));

        ProductDetailsFilter filter = new ProductDetailsFilter();
        // These valid params do not pass the filter, so test returns false for them.
        assertFalse(filter.test(params));
        assertThrows(ClassCastException.class, () -> filter.test("premium"));
    }
}
