public interface RequestListener {

    // request just returned; parsed and good to go
    public void onComplete(RequestTask task);
}
