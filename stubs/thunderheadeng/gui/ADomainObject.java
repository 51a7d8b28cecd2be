package thunderheadeng.gui;

public abstract class ADomainObject<D> implements IDomainObject<D> {
}
