package sunrise.wangpos;

/** Told when a POS terminal's IC card reader is open and its slot selected. */
public interface IRegisterICCardLister {
    void ready();
}
