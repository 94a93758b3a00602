package androidx.databinding;

/**
 * Normally generated per app. DataBindingUtil instantiates this class in its static initializer;
 * it merges the app's mapper, which in turn adds the adapters library's mapper as a dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.fenratix.circleback.DataBinderMapperImpl());
  }
}
