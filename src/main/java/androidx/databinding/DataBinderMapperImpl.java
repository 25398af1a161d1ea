package androidx.databinding;

/** The app-level mapper that DataBindingUtil loads: it hands on to the app module's mapper. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.cyvotec.gwoneui.DataBinderMapperImpl());
    }
}
