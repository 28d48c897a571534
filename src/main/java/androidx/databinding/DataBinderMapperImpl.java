package androidx.databinding;

/**
 * Written by hand in place of the one the data-binding compiler generates: DataBindingUtil loads
 * it by this name and it hands lookups on to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.quadelix.lplayer.DataBinderMapperImpl());
    }
}
