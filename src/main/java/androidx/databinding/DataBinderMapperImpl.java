package androidx.databinding;

/**
 * The merged mapper that DataBindingUtil loads by this name. The data-binding compiler would
 * generate it; it hands DataBindingUtil the app's mapper, which adds the feature-notes mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new de.galvirix.tvproapp.tvpro.DataBinderMapperImpl());
    }
}
