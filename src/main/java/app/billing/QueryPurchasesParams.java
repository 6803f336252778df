package app.billing;

/**
 * Parameters for querying purchases made by the user.
 */
public final class QueryPurchasesParams {

    /**
     * @see #getProductType()
     */
    private final String productType;

    /**
     * @see #isIncludeSuspendedSubscriptions()
     */
    private final boolean includeSuspendedSubscriptions;

    /**
     * @see #newBuilder()
     */
    QueryPurchasesParams(QueryPurchasesBuilder builder){
        super();
        // Fields are copied at construction, so changing the builder afterwards leaves this
        // instance unchanged.
        this.productType = builder.productType;
        this.includeSuspendedSubscriptions = builder.includeSuspendedSubscriptions;
    }

    /**
     * Obtain a new builder to create a new instance of <code>QueryPurchasesParams</code> object.
     *
     * @return builder instance that is used to create a new instance of <code>QueryPurchasesParams</code> object.
     */
    public static QueryPurchasesBuilder newBuilder(){
        return new QueryPurchasesBuilder();
    }

    /**
     * Returns whether suspended subscriptions are included.
     */
    public boolean isIncludeSuspendedSubscriptions(){
        return includeSuspendedSubscriptions;
    }

    public final String getProductType(){
        return this.productType;
    }

    /**
     * @see QueryPurchasesParams
     */
    public static class QueryPurchasesBuilder{
        private String productType;
        /**
         * Defaults to false, which skips the subscription-only check in build().
         */
        private boolean includeSuspendedSubscriptions = false;

        QueryPurchasesBuilder(){
            super();
        }

        /**
         * productType must be non-null. A true includeSuspendedSubscriptions is accepted only with
         * exactly "subs"; equals is case-sensitive, so "SUBS" throws.
         */
        public QueryPurchasesParams build(){
            if(this.productType == null){
                throw new IllegalArgumentException(
                        "Product type must be set");
            }
            if(includeSuspendedSubscriptions){
                if(!this.productType.equals("subs")){
                    throw new IllegalArgumentException(
                            "includeSuspendedSubscriptions is only supported for subscription purchases");
                }
            }
            return new QueryPurchasesParams(this);
        }

        /**
         * Specify the product type of purchases to be queried.
         *
         * @param productType specifies the product type of purchases to be queried.
         */
        public QueryPurchasesBuilder setProductType(String productType){
            // Not validated here; a null value fails only when build() is called.
            this.productType = productType;
            return this;
        }
    }
}
