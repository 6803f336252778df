/*
 * Immutable parameter object that holds a single purchase token. Because the constructor is
 * private, it can only be built through its nested builder.
 */
package app.billing;

public final class ConsumeParams {

    private String purchaseToken;

    private ConsumeParams(){
    }

    public static ConsumeParamsBuilder newBuilder(){
        return new ConsumeParamsBuilder();
    }

    public String getPurchaseToken(){
        return this.purchaseToken;
    }

    /**
     * @see ConsumeParams
     */
    public static final class ConsumeParamsBuilder{
        private String purchaseToken;

        ConsumeParamsBuilder(){
        }

        public ConsumeParams build(){
            // A null token fails here, so every built instance has a non-null token; an empty
            // string still passes.
            if(this.purchaseToken == null){
                throw new IllegalArgumentException("Purchase token must be set");
            }

            ConsumeParams consumeParams = new ConsumeParams();
            // Each build call copies the builder's current token into a fresh instance, so later
            // setter calls on the same builder leave earlier results unchanged.
            consumeParams.purchaseToken = this.purchaseToken;
            return consumeParams;
        }

        public ConsumeParamsBuilder setPurchaseToken(String purchaseToken){
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
